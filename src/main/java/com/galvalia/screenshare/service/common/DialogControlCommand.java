/*
 * Integer commands 0 to 6 telling a UI which dialog to show or dismiss; 0 means no dialog, and 1
 * and 2 show and dismiss the same confirm dialog.
 */
package com.galvalia.screenshare.service.common;

public class DialogControlCommand {
	public static final int NO_DIALOG = 0;
	public static final int SHOW_CONFIRM_DIALOG = 0x01;
	public static final int DISMISS_CONFIRM_DIALOG = 0x02;
	public static final int SHOW_ALERT_DIALOG_ONCE_PERDAY = 0x03;
	public static final int SHOW_ALERT_DIALOG = 0x04;
	public static final int SHOW_DOWNLOAD_ALERT_DIALOG = 0x05;
	public static final int SHOW_ERROR_CONFIRM_DIALOG = 0x06;
}
