/*
 * Pairs a boolean outcome with a string payload for a command response.
 */
package com.galvalia.screenshare.browser;

public class CommandResp {
    public boolean result;
    public String content;

    public CommandResp(boolean r, String c) {
        result = r;
        content = c;
    }
}
