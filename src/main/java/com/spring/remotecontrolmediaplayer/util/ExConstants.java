/*
 * Public, mutable build switches; DEBUG gates debugInfo output and the logging calls in
 * MediaInfoHelper.
 */
package com.spring.remotecontrolmediaplayer.util;

public class ExConstants {
	public static String MASTER_REMOTECONTROL_PACKAGENAME = "com.spring.remotecontrolmediaplayer";
	public static String SLAVE_REMOTECONTROL_PACKAGENAME = "com.spring.remotecontrolmediaplayer";
	public static boolean IS_SERVER = false;
	
	public static boolean DEBUG = true;
}
