package com.galvalia.screenshare.premium.events;

/**
 * Receives the download events that EventController dispatches. Events are
 * "EVT_DOWNLOAD_ON_START", "EVT_DOWNLOAD_ON_PROGRESS" and "EVT_DOWNLOAD_ON_FINISHED"; data is the
 * DownloadItem concerned. Events come from the download threads, not the UI thread.
 */
public interface IDownloadEventsListener {

    void onDownloadEvent(String event, Object data);

}
