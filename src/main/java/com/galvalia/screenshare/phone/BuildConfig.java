package com.galvalia.screenshare.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
