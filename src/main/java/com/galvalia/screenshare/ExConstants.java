/*
 * Collects app-wide settings as public static fields: a content provider authority, server and
 * client package names, a legacy preferences XML resource id and a home activity class; none are
 * final.
 */
package com.galvalia.screenshare;

import com.nortetia.screensharesuite.SuiteActivity;
import com.galvalia.screenshare.phone.R;

public class ExConstants {
    public static String EX_BOOKMARK_CONTENTPROVIDER_AUTH = "com.galvalia.screenshare.free.server";
    public static String SPRINGNET_SERVER_PACKAGENAME = "com.galvalia.screenshare.phone";
    public static String SPRINGNET_CLIENT_PACKAGENAME = "com.galvalia.screenshare.tablet";
    public static int browser_preferences_settings_legacy = R.xml.browser_preferences_settings_legacy;
    public static Class<?> SCREENSHARE_HOMEVIEW_CLASS = SuiteActivity.class;
}
