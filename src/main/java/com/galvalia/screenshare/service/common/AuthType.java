/*
 * Integer codes telling whether authorization started from service settings (0) or the setup
 * wizard (1).
 */
package com.galvalia.screenshare.service.common;

public class AuthType {
	/*Auth Type*/
    public static final int FROM_SERVICE_SETTINGS = 0;
    public static final int FROM_SETUP_WIZARD = 1;
}
