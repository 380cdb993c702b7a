/*
 * Holds one program event as public fields: stream IDs, an event ID, a start time and a duration
 * each split into year-to-second fields, and the event's name and description.
 */
package com.bellavia.mtv.isdbt;

public class ProgramList{
	
	
	public int channelNumber;
	public int networkID;
    public int transportStreamID;
    public int serviceID;
    public int eventID;
    public int startTimeYear;
    public int startTimeMonth;
    public int startTimeDay;
    public int startTimeHour;
    public int startTimeMinute;
    public int startTimeSecond;
    public int durationYear;
    public int durationMonth;
    public int durationDay;
    public int durationHour;
    public int durationMinute;
    public int durationSecond;
    public String eventName;
    public String eventDescription;
}
