/*
 * Stand-in for the headset vendor's control library, which no registry serves: the names that
 * ControlService uses, over the stand-in's own packet layout (see GaiaLink).
 */
package com.csr.gaia.android.library;

public class Gaia {

	/** Status byte of an acknowledgement: 0 is SUCCESS, any other value FAILURE. */
	public enum Status {
		SUCCESS, FAILURE;

		static Status valueOf(int status) {
			return status == 0 ? SUCCESS : FAILURE;
		}
	}

	/** Event ids are the constants' ordinals; an id this list lacks reads as UNKNOWN. */
	public enum EventId {
		UNKNOWN, BATTERY_CHARGED, CHARGER_CONNECTION, USER_ACTION;

		static EventId valueOf(int id) {
			return id > 0 && id < values().length ? values()[id] : UNKNOWN;
		}
	}
}
