/*
 * Integer results of a sync attempt: zero for success, 2 for an ignored request, and negative
 * values for connect, send, metadata, timeout, organizer, refusal and unknown failures.
 */
package com.nortetia.organizer.io;

public class SyncCode {
	public static final int SYNC_OK = 0;
	public static final int SYNC_REQUEST_IGNORE = 2;
	public static final int SYNC_CONNECT_FAIL = -1;
	public static final int SYNC_SENDDATA_FAIL = -2;
	public static final int SYNC_SENDFILE_FAIL = -3;
	public static final int SYNC_CREATE_META_FAIL = -4;
	public static final int SYNC_TIMEOUT=-5;
	public static final int SYNC_OPEN_ORGANIZER_ERROR=-6;
	public static final int SYNC_UNKNOWN_ERROR=-9999;
	public static final int SYNC_REQUEST_DENY_CACHE_MODE=-10;
	public static final int SYNC_REQUEST_DENY_SYNC_MODE=-11;
	public static final int SYNC_REQUEST_DENY_ERROR_PHONE=-12;
	public static final int SYNC_REQUEST_DENY_STORAGE_ERROR=-13;
	
}
