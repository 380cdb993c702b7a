/*
 * Holds one channel's number, IDs, remote key and service name as public fields.
 */
package com.bellavia.mtv.isdbt;

public class ChannelList {
	public int channelNumber;
	public int atvStandard;
	public int networkID;
	public int transportStreamID;
	public int serviceID;
	public int remoteControlKeyId;
	public String serviceName;
}
