/*
 * Holds the browser version string as one public constant.
 */
package com.galvalia.screenshare;

public class BrowserInfo {
    public static final String BROWSER_VERSION = "1.0.411";
}
