package com.galvalia.screenshare.service.common;

/**
 * Error codes.
 */
public class ErrorCode {

	/** Operation is completed successfully. */
	public static final int SUCCESS = 1;

	/**
	 * Catch-all code, far below the -1 to -11 range so it cannot clash with a specific error.
	 */
	public static final int ERROR_UNKNOWN = -9999;

	/** Device is not connected to other devices. */
	public static final int ERROR_NOT_CONNECTED = -1;

	/** Device is not in synchronization mode. */
	public static final int ERROR_NOT_IN_SYNC_MODE = -2;

	/** Service is off. */
	public static final int ERROR_SERVICE_OFF = -3;

	/** Buffer is full. */
	public static final int ERROR_BUFFER_FULL = -4;

	/** Application doesn't register to accept message. */
	public static final int ERROR_NOT_REGISTER = -5;

	/** Remote package name is wrong. */
	public static final int ERROR_WRONG_REMOTE_PACKAGENAME = -6;

	/** Invalid arguments. */
	public static final int ERROR_ARGUMENTS_INVALID = -7;

	/**
	 * System error.
	 * 
	 * @hide
	 */
	public static final int ERROR_SYSTEM_ERROR = -8;

	/**
	 * A file is already being sent.
	 * 
	 * @hide
	 */
	public static final int ERROR_FILE_IN_SENDING = -9;

	/** Application is already connected. */
	public static final int ERROR_APP_ALREADY_CONNECTED = -10;

	/** Application is already not connected. */
	public static final int ERROR_APP_ALREADY_NOT_CONNECTED = -11;

	/**
	 * Codes without a case here, e.g. -12, return "ErrorCode does not exist: -12" instead of null.
	 */
	public static String strDesc(int error) {
		String strDesc = null;
		switch (error) {
		case ERROR_UNKNOWN:
			strDesc = "ERROR_UNKNOWN";
			break;
		case ERROR_APP_ALREADY_NOT_CONNECTED:
			strDesc = "ERROR_APP_ALREADY_NOT_CONNECTED";
			break;
		case ERROR_APP_ALREADY_CONNECTED:
			strDesc = "ERROR_APP_ALREADY_CONNECTED";
			break;
		case ERROR_FILE_IN_SENDING:
			strDesc = "ERROR_FILE_IN_SENDING";
			break;
		case ERROR_SYSTEM_ERROR:
			strDesc = "ERROR_SYSTEM_ERROR";
			break;
		case ERROR_ARGUMENTS_INVALID:
			strDesc = "ERROR_ARGUMENTS_INVALID";
			break;
		case ERROR_WRONG_REMOTE_PACKAGENAME:
			strDesc = "ERROR_WRONG_REMOTE_PACKAGENAME";
			break;
		case ERROR_NOT_REGISTER:
			strDesc = "ERROR_NOT_REGISTER";
			break;
		case ERROR_BUFFER_FULL:
			strDesc = "ERROR_BUFFER_FULL";
			break;
		case ERROR_SERVICE_OFF:
			strDesc = "ERROR_SERVICE_OFF";
			break;
		case ERROR_NOT_IN_SYNC_MODE:
			strDesc = "ERROR_NOT_IN_SYNC_MODE";
			break;
		case ERROR_NOT_CONNECTED:
			strDesc = "ERROR_NOT_CONNECTED";
			break;
		case SUCCESS:
			strDesc = "SUCCESS";
			break;
		// Listed codes return their constant name; every other code ends here.
		default:
			strDesc = "ErrorCode does not exist: " + error;
			break;
		}
		return strDesc;
	}
}
