/*
 * Holds constants shared across the app as static fields: package and activity class names, port
 * numbers, preference key strings, Intent extra keys, start and help-page URLs, thumbnail factors
 * and logging switches. The class has no logic, and other code reads these values by field name.
 * Most fields are final. DEBUG_ALL, USER_AGENT_DESKTOP and BOOKMARK_CONTENTPROVIDER_AUTH are
 * mutable statics, so any code can reassign them at run time, and every later reader sees the new
 * value.
 */
package com.galvalia.screenshare.premium.utils;

import com.galvalia.screenshare.ExConstants;

public class Constants {

    /**
     * Because this flag is not final, it can be switched at run time. SlideMenu reads it on each
     * item click to decide whether to log the clicked position.
     */
    public static boolean DEBUG_ALL = false;

    public static final String SCREENSHARE_CLIENT_PACKAGENAME = "com.galvalia.ss.client";
    public static final String SCREENSHARE_SERVER_PACKAGENAME = "com.galvalia.ss.server";
    /**
     * The server and client activity constants hold the same class name, so a comparison against
     * either one matches the same activity.
     */
    public static final String SPRINGNET_SERVER_ACTIVITYNAME = "com.galvalia.screenshare.premium.activity.MainActivity";
    public static final String SPRINGNET_CLIENT_ACTIVITYNAME = "com.galvalia.screenshare.premium.activity.MainActivity";
    public static final String SPRINGNET_RC_ACTIVITY_NAME = "com.galvalia.screenshare.premium.activity.RemoteControlPannel";
    public static final int MASTER_HTTPPROXY_PORT = 3320;
    public static final int LOCAL_HTTPDOWNLOAD_PORT = 7311;
    public static final int LOCAL_HTTPPROXY_PORT = 7320;
    public static final int MASTER_HTTPSSLPROXY_PORT = 431;
    public static final String LOCAL_HTTPPROXY_URL = "";

    public static final boolean OPEN_DL_PROXY = true;

    /**
     * This is a format template with two %s slots around a fixed platform token. A
     * String.format-style call must pass exactly two arguments: the first goes before the token
     * and the second after it.
     */
    public static String USER_AGENT_DESKTOP = "%s (X11; Linux x86_64) %s";

    /**
     * The value is built at class initialization by appending a fixed suffix to
     * ExConstants.EX_BOOKMARK_CONTENTPROVIDER_AUTH. Because the field is not final, code that
     * reassigns it affects only readers that run afterwards.
     */
    public static String BOOKMARK_CONTENTPROVIDER_AUTH = ExConstants.EX_BOOKMARK_CONTENTPROVIDER_AUTH + ".providers.bookmarkscontentprovider";

    public static final String PREFERENCE_BOOKMARKS_DATABASE = "PREFERENCE_BOOKMARKS_DATABASE";

    /**
     * The preference keys are the literal strings under which values are stored. Renaming a field
     * is harmless, but editing a string makes values already saved under the old key unreachable.
     */
    public static final String PREFERENCES_LAST_VERSION_CODE = "LastVersionCode";
    public static final String PREFERENCES_BOOKMARKS_SORT_MODE = "BookmarksSortMode";
    public static final String PREFERENCES_GENERAL_BUBBLE_POSITION = "GeneralBubblePosition";
    public static final String PREFERENCES_GENERAL_BARS_DURATION = "GeneralBarsDuration";

    public static final String PREFERENCE_MARKETSTATEGY_PREMIUMBROWSER_DATE = "MarketStrategyForPremiumBrowserDate";
    public static final String PREFERENCE_MARKETSTATEGY_SCREENSHAREPRODUCTS_DATE = "MarketStrategyForScreenShareDate";
    public static final String PREFERENCE_MARKETSTATEGY_SCREENSHAREPRODUCTS_MSGID = "MarketStrategyForScrteenShareIndex";

    public static final String PREFERENCES_GENERAL_HOME_PAGE = "GeneralHomePage";
    public static final String PREFERENCES_GENERAL_SEARCH_URL = "GeneralSearchUrl";
    public static final String PREFERENCES_GENERAL_SWITCH_TABS_FLINGER = "UseSwitchTabFlingerMethod";
    public static final String PREFERENCES_GENERAL_DOWNLOAD_PAGE = "DownloadPage";
    public static final String PREFERENCES_GENERAL_DOWNLOAD_PATH = "DownloadInSDCard";
    public static final String PREFERENCES_GENERAL_HIDE_TITLE_BARS = "GeneralHideTitleBars";
    public static final String PREFERENCES_GENERAL_IS_THE_FIRST_RUN = "IsTheFirstRun";
    public static final String PREFERENCES_GENERAL_SHOW_TIPS = "ShowSyncingActionTips";
    public static final String PREFERENCES_GENERAL_SHOW_TIPS_TIME = "ShowSyncingActionTipsTime";

    public static final String PREFERENCES_BROWSER_USER_AGENT = "BrowserUseDesktopUserAgent";
    public static final String PREFERENCES_BROWSER_ENABLE_JAVASCRIPT = "BrowserEnableJavascript";
    public static final String PREFERENCES_BROWSER_ENABLE_IMAGES = "BrowserEnableImages";
    public static final String PREFERENCES_BROWSER_ENABLE_PASSWORDS = "BrowserEnablePasswords";
    public static final String PREFERENCES_BROWSER_ENABLE_FORM_DATA = "BrowserEnableFormData";
    public static final String PREFERENCES_BROWSER_ENABLE_COOKIES = "BrowserEnableCookies";
    public static final String PREFERENCES_BROWSER_ENABLE_PLUGINS = "BrowserEnablePlugins";
    public static final String PREFERENCES_BROWSER_ENABLE_PLUGINS_ECLAIR = "BrowserEnablePluginsEclair";
    public static final String PREFERENCES_BROWSER_LOAD_WITH_OVERVIEW = "BrowserLoadWithOverview";
    public static final String PREFERENCES_BROWSER_ENABLE_HTTPS_ALERT = "ShowHttpsAlertMessage";
    public static final String PREFERENCES_BROWSER_ENABLE_BLOCK_NEW_WINDOW = "BrowserBlockAutoOpenNewWindow";
    public static final String PREFERENCES_BROWSER_HISTORY_SIZE = "BrowserHistorySize";
    public static final String PREFERENCES_BROWSER_ENCODING = "BrowserEncoding";
    public static final String PREFERENCES_BROWSER_RESTORE_LAST_PAGE = "PREFERENCES_BROWSER_RESTORE_LAST_PAGE";
    public static final String PREFERENCES_BROWSER_RESTORE_LAST_URL = "BrowserLastSyncUrl";
    public static final String PREFERENCES_BROWSER_RESTORE_LAST_TITLE = "BrowserLastSyncTitle";

    public static final String PREFERENCES_DEFAULT_ZOOM_LEVEL = "DefaultZoomLevel";

    public static final String PREFERENCES_PRIVACY_CLEAR = "PrivacyClear";
    public static final String PREFERENCES_PRIVACY_CLEAR_CACHE_ON_EXIT = "PrivacyClearCacheOnExit";

    public static final String PREFERENCES_START_PAGE_SHOW_BOOKMARKS = "StartPageEnableBookmarks";
    public static final String PREFERENCES_START_PAGE_BOOKMARKS_LIMIT = "StartPageBookmarksLimit";
    public static final String PREFERENCES_START_PAGE_SHOW_SEARCH = "StartPageEnableSearch";
    public static final String PREFERENCES_START_PAGE_SHOW_HISTORY = "StartPageEnableHistory";
    public static final String PREFERENCES_START_PAGE_HISTORY_LIMIT = "StartPageHistoryLimit";

    public static final String PREFERENCE_GCM_SERVER = "PREFERENCE_GCM_SERVER";
    public static final String PREFERENCE_GCM_SENDERID = "PREFERENCE_GCM_SENDERID";
    public static final String PREFERENCE_GCM_REGID = "PREFERENCE_GCM_REGID";
    public static final String PREFERENCE_GCM_COMMONLOG = "PREFERENCE_GCM_COMMONLOG";
    public static final String PREFERENCE_GCM_REGLOG = "PREFERENCE_GCM_REGLOG";

    public static final int BOOKMARK_THUMBNAIL_HEIGHT_FACTOR = 60;
    public static final int BOOKMARK_THUMBNAIL_WIDTH_FACTOR = 70;

    public static final String URL_ABOUT_BLANK = "about:blank";
    /**
     * The value ends in "?q=" so that a query can be appended directly to form the search action
     * URL.
     */
    public static final String URL_ACTION_SEARCH = "action:search?q=";
    public static final String URL_ABOUT_START = "http://www.vendor.example";
    public static final String URL_START_GOOGLE = "http://www.google.com/";
    public static final String URL_START_PRIVATE = "http://www.vendor.example";

    /**
     * This prefix is Android's file URL form for reading files from the app's assets folder. Each
     * help, FAQ and quick start URL below is this prefix plus a file name, and each has a _fr
     * variant next to it.
     */
    public static final String URL_ASSETS_PATH_HEAD = "file:///android_asset/";
    public static final String URL_HELP_PAGE = URL_ASSETS_PATH_HEAD + "ScreenshareHelp.htm";
    public static final String URL_HELP_PAGE_FRENCH = URL_ASSETS_PATH_HEAD + "ScreenshareHelp_fr.htm";
    public static final String URL_FAQ_PAGE = URL_ASSETS_PATH_HEAD + "FAQ.htm";
    public static final String URL_FAQ_PAGE_FRENCH = URL_ASSETS_PATH_HEAD + "FAQ_fr.htm";
    public static final String URL_QUICK_START_GUIDE = URL_ASSETS_PATH_HEAD + "QSG.htm";
    public static final String URL_QUICK_START_GUIDE_FRENCH = URL_ASSETS_PATH_HEAD + "QSG_fr.htm";

    /**
     * The extension has no leading dot, so code that matches or builds file names must add the dot
     * itself.
     */
    public static final String APK_FILE_EXT = "apk";

    // Bookmark
    public static final String EXTRA_ID_NEW_TAB = "EXTRA_ID_NEW_TAB";

    /**
     * Each extra key's value equals its field name. The sender and the receiver of an Intent must
     * use the same constant for the value to arrive.
     */
    public static final String EXTRA_ID_BOOKMARK_ID = "EXTRA_ID_BOOKMARK_ID";
    public static final String EXTRA_ID_BOOKMARK_TITLE = "EXTRA_ID_BOOKMARK_TITLE";
    public static final String EXTRA_ID_BOOKMARK_URL = "EXTRA_ID_BOOKMARK_URL";
    public static final String ADD_NEW_BOOKMARK = "ADD_NEW_BOOKMARK";
    public static final String SAVE_EXTRAURL_TOAVOID_CRASH_DATALOST = "SAVE_EXTRAURL_TOAVOID_CRASH_DATALOST";
    public static final String SHOW_BOOKMARK_FIRST = "SHOW_BOOKMARK_FIRST";

    // Web Tab
    public static final String EXTRA_ID_URL = "EXTRA_ID_URL";
    public static final String EXTRA_ID_TYPE = "EXTRA_ID_TYPE";
    public static final String EXTRA_SAVED_URL = "EXTRA_SAVED_URL";

    /**
     * The private flags feed the public LOGV and LOGVV, and LOGX is false as well. Because all of
     * them are static final false, logging guarded by them stays off unless a LOCAL_ flag is
     * changed and the code is rebuilt.
     */
    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGVV = false;

    public static final boolean LOGV = LOCAL_LOGV;
    public static final boolean LOGVV = LOCAL_LOGVV;
    public static final boolean LOGX = false;
}
