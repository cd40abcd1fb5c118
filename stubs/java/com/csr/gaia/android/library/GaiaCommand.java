/*
 * Stand-in for the headset vendor's control library: one packet from the headset, as GaiaLink
 * reads it (vendor, command id, payload).
 */
package com.csr.gaia.android.library;

public class GaiaCommand {

	/** Set in the command id of an acknowledgement. */
	static final int ACK_MASK = 0x8000;

	private final int vendor;
	private final int commandId;
	private final byte[] payload;

	GaiaCommand(int vendor, int commandId, byte[] payload) {
		this.vendor = vendor;
		this.commandId = commandId;
		this.payload = payload;
	}

	public boolean isAcknowledgement() {
		return (commandId & ACK_MASK) != 0;
	}

	/** The command id without the acknowledgement bit. */
	public int getCommand() {
		return commandId & ~ACK_MASK;
	}

	/** The command id as sent. */
	public int getCommandId() {
		return commandId;
	}

	/** An acknowledgement's status, its first payload byte. */
	public Gaia.Status getStatus() {
		return Gaia.Status.valueOf(payload[0] & 0xFF);
	}

	/** An event notification's id, its first payload byte. */
	public Gaia.EventId getEventId() {
		return Gaia.EventId.valueOf(payload[0] & 0xFF);
	}

	/** The big-endian unsigned short at this payload offset. */
	public int getShort(int offset) {
		return ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
	}

	/** The value after the status or event byte. */
	public int getShort() {
		return getShort(1);
	}
}
