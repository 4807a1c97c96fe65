/*
 * Integer codes 1 to 4 for an app connection's state, plus a nested set of codes 1 to 6 for why
 * that state changed; the two sets reuse the same values.
 */
package com.galvalia.screenshare.service.common;

public class AppConnectionState {
	 public static final int STATE_NOT_CONNECTED = 1;
	 public static final int STATE_CONNECTED = 2;
	 public static final int STATE_CONNECTING = 3;
	 public static final int STATE_DISCONNECTING = 4;
	
	 /**
	  * Although it is not a static class, its compile-time constants can be read as
	  * AppConnectionState.ChangeReason.X without an instance.
	  */
	 public class ChangeReason {		
		public static final int REASON_LOCAL_REQUEST = 1;
		public static final int REASON_REMOTE_REQUEST = 2;
		public static final int REASON_REMOTE_APP_DIED = 3;
		public static final int REASON_SERVICE_NOT_CONNECTED = 4;
		public static final int REASON_REMOTE_APP_NOT_EXIST = 5;
		public static final int REASON_REMOTE_APP_NOT_START = 6;
	}
	 
}
