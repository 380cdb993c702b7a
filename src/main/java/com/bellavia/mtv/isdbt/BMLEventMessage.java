/*
 * Groups the identifiers, version and two string fields of one event message; nothing checks or
 * converts them.
 */
package com.bellavia.mtv.isdbt;

/**
 * One BML event message of the data carousel. It is a plain public-field holder.
 */
public class BMLEventMessage {
	public int eventMessageGroupId;
	public int eventMessageId;
	public int eventMessageVersion;
	public int dataEventId;
	public String privateData;
	public String esRef;
}
