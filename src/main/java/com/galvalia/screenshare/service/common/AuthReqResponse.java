/*
 * Integer codes 0 to 3 for the answer to an authorization request, with 0 meaning still waiting.
 */
package com.galvalia.screenshare.service.common;

public class AuthReqResponse {
	public static final int AUTH_REQ_RES_WAITING = 0;
	public static final int AUTH_REQ_RES_PASS = 1;
	public static final int AUTH_REQ_RES_REFUSE = 2;
	public static final int AUTH_REQ_RES_PASS_CONFIRM = 3;

}
