package com.spring.remotecontrolmediaplayer.util;

public class R {
}
