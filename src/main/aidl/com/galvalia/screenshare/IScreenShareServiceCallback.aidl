package com.galvalia.screenshare;

/** What ScreenShareService reports to a registered app (ScreenShareServiceProxy, browser). */
interface IScreenShareServiceCallback {
    void onReceivedData(in byte[] data);
    void onReceivedFile(String path, String extraInfo, int state);
    void onFileSent(String path, String extraInfo, int state);
    void onMethodResult(String method, int result, String extraInfo);
    void onStateChanged(int oldState, int newState, int reason, String extraInfo);
    String onCreateFile(String path);
    void onTick();
    void onAppConnectionStateChanged(int oldState, int newState, int reason);
    boolean onHttpDownloadFile(String filePath, String extraInfo);
}
