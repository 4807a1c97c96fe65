/*
 * Result codes for a file transfer, with 100 for success and negative values for errors, plus a
 * lookup that turns a code into a fixed English text.
 */
package com.galvalia.screenshare.service.common;

public class FileTransferResult {
	/** File Transfer Error */
	/* Normal */
	public static final int SUCCESS = 100;

	/* Error */
	public static final int ERROR_SYS_EXCEPTION = -999;
	public static final int ERROR_NOT_CONNECTED = -1;
	public static final int ERROR_CONNECTION_BROKEN = -2;
	public static final int ERROR_FILE_INVALID = -3;
	public static final int ERROR_FILE_SECURITY = -4;
	public static final int ERROR_STORAGE_INVALID = -5;
	public static final int ERROR_RECEIVE_TIMEOUT = -6;
	public static final int ERROR_SEND_CANCELED = -7;
	public static final int ERROR_APPCONNECTION_DISABLED = -8;
	public static final int ERROR_REOMTE_STORAGE_INVALID = -9;

	public static String stringDesc(int state) {
		// Only SUCCESS, the codes -1 to -4 and -999 have texts. The remaining error codes -5 to -9
		// and any unlisted value fall through to "UNKNOWN", so stringDesc(-6), the receive
		// timeout, returns "UNKNOWN".
		String desc = "UNKNOWN";
		switch (state) {
		case SUCCESS:
			desc = "transfer file success";
			break;
		case ERROR_NOT_CONNECTED:
			desc = "error not connected";
			break;
		case ERROR_CONNECTION_BROKEN:
			desc = "Connection broken";
			break;
		case ERROR_FILE_INVALID:
			desc = "file invalid error";
			break;
		case ERROR_FILE_SECURITY:
			desc = "file security error";
			break;
		case ERROR_SYS_EXCEPTION:
			desc = "system exception error";
			break;
		}

		return desc;
	}
}
