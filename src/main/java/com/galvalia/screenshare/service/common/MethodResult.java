/*
 * Result codes for a service method call: 0 for success, 1 to 12 for named failures, and -1 and
 * -999 for unknown and exception cases. A lookup maps a code to a short fixed English text.
 */
package com.galvalia.screenshare.service.common;

public class MethodResult {
	public static final int SUCCESS = 0;
	public static final int FAILED_CONNECTING = 1;
	public static final int FAILED_NOT_CONNECTED = 2;
	public static final int FAILED_PACKAGE_NOT_EXIST = 3;
	public static final int FAILED_PACKAGE_NOT_START = 4;
	public static final int FAILED_PACKAGE_HANGED = 5;
	public static final int FAILED_BUFFER_FULL = 6;
	public static final int FAILED_NOT_IN_SYNC_MODE = 7;
	public static final int FAILED_SERVICE_OFF = 8;
	public static final int FAILED_SERVICE_BUSY = 9;
	public static final int FAILED_PACKAGE_NOT_REGISTERED = 10;
    public static final int FAILED_REMOTE_PACKAGE_NOT_REGISTERED = 11;
    public static final int FAILED_UNZIP_FAILED = 12;

	/* Unknown error */
	public static final int FAILED_UNKNOWN = -1;
	/**
	 * Same value as the system-exception code in FileTransferResult, so -999 reads the same in
	 * both code sets.
	 */
	public static final int FAILED_SYS_EXCEPTION = -999;

	public static String stringDesc(int result) {
		// Codes 6, 10, 11 and 12 have no case, so stringDesc(6) for FAILED_BUFFER_FULL returns
		// "UNKNOWN", exactly as a value outside the set does. FAILED_UNKNOWN (-1) gets its own,
		// different text.
		String desc = "UNKNOWN";
		switch (result) {
		case SUCCESS:
			desc = "sucess";
			break;
		case FAILED_UNKNOWN:
			desc = "unknow error";
			break;
		case FAILED_SYS_EXCEPTION:
			desc = "system exception error";
			break;
		case FAILED_CONNECTING:
			desc = "connecting";
			break;
		case FAILED_NOT_CONNECTED:
			desc = "not connected";
			break;
		case FAILED_PACKAGE_NOT_EXIST:
			desc = "package not exist";
			break;
		case FAILED_NOT_IN_SYNC_MODE:
			desc = "not in sync mode";
			break;
		case FAILED_PACKAGE_NOT_START:
			desc = "package not start";
			break;
		case FAILED_PACKAGE_HANGED:
			desc = "package hanged";
			break;
		case FAILED_SERVICE_OFF:
			desc = "service off";
			break;
		case FAILED_SERVICE_BUSY:
			desc = "service busy";
			break;
		}
		return desc;
	}
}
