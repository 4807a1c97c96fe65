/*
 * Integer codes 1 to 4 for an authorization outcome, with a nested set of failure reasons numbered
 * 1 to 6.
 */
package com.galvalia.screenshare.service.common;

public class AuthResult {
	/* Result */
	public static final int SUCCESS = 1;
	public static final int CONFIRM = 2;
	public static final int FAILED = 3;
	public static final int CONNECTED = 4;

	public static class FailedReason {
		public static final int CONNECTED_TO_OTHERS = 1;
		/**
		 * The two version-mismatch reasons are not adjacent: LOW is 2 and HIGH is 6.
		 */
		public static final int VERSION_NOT_MATCH_LOW = 2;
		public static final int SERVICE_OFF = 3;
		public static final int INVALID_DEVICE = 4;
		public static final int SYSTEM_EXCEPTION = 5;
		public static final int VERSION_NOT_MATCH_HIGH = 6;

	}

}
