package com.galvalia.screenshare.premium.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that hands download events to the registered listeners.
 */
public final class EventController {

    public static final String EVT_DOWNLOAD_ON_START = "EVT_DOWNLOAD_ON_START";
    public static final String EVT_DOWNLOAD_ON_PROGRESS = "EVT_DOWNLOAD_ON_PROGRESS";
    public static final String EVT_DOWNLOAD_ON_FINISHED = "EVT_DOWNLOAD_ON_FINISHED";

    // Listeners are added and removed on the UI thread while download threads fire events, so the
    // list is copied on write instead of locked.
    private List<IDownloadEventsListener> mDownloadListeners = new CopyOnWriteArrayList<IDownloadEventsListener>();

    private static final class EventControllerHolder {
        private static final EventController INSTANCE = new EventController();
    }

    public static EventController getInstance() {
        return EventControllerHolder.INSTANCE;
    }

    private EventController() {
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addDownloadListener(IDownloadEventsListener listener) {
        if (listener != null && !mDownloadListeners.contains(listener)) {
            mDownloadListeners.add(listener);
        }
    }

    public void removeDownloadListener(IDownloadEventsListener listener) {
        mDownloadListeners.remove(listener);
    }

    public void fireDownloadEvent(String event, Object data) {
        for (IDownloadEventsListener listener : mDownloadListeners) {
            listener.onDownloadEvent(event, data);
        }
    }
}
