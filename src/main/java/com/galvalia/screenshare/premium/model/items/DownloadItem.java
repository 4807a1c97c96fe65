/*
 * The constructor picks a free path in the download folder, checking both the disk and every other
 * item in the Controller's download list. startDownload marks the item downloading, fires the
 * start event and hands the work to a DownloadRunnable thread. pauseDownload and abortDownload
 * only set volatile flags that the thread polls between reads, except that a waiting item finishes
 * at once through onFinished. The thread picks its route through getPeerLinkType, streams the body
 * into the file, and hands its result to Controller.onFinished instead of calling this item's
 * onFinished itself.
 */
package com.galvalia.screenshare.premium.model.items;

import android.content.Context;
import android.webkit.URLUtil;

import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.IOUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * One download into IOUtils.getDownloadFolder(). It runs on its own thread, reports
 * EVT_DOWNLOAD_ON_START, EVT_DOWNLOAD_ON_PROGRESS (percent changed) and EVT_DOWNLOAD_ON_FINISHED
 * through EventController, and ends through Controller.onFinished. A slave linked to its peer
 * without a network of its own downloads through the peer: over Bluetooth through the local
 * download tunnel (port 7311), over Wi-Fi through the peer's HTTP proxy. Over Bluetooth a download
 * larger than BT_DOWNLOAD_LIMIT is stopped with mBTLimit set.
 * States: waiting (new or restarted), downloading, then finished as succeeded, paused or aborted.
 */
public class DownloadItem {

    /**
     * Result codes for onFinished; any value other than 0 or 1 is treated as aborted.
     */
    public static final int FINISHED_SUCCEED = 0;
    public static final int FINISHED_PAUSED = 1;
    public static final int FINISHED_ABORTED = 2;

    /** Largest download over the Bluetooth tunnel, in bytes. */
    public static final long BT_DOWNLOAD_LIMIT = 10 * 1024 * 1024;

    /**
     * Milliseconds: 30 s to connect, and 60 s allowed for each single read.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private Context mContext;
    private String mUrl;
    private String mUserAgent;
    private String mContentDisposition;
    private String mMimeType;
    private String mCookies;
    /**
     * Length announced before the download; used only when the response gives no length.
     */
    private long mContentLength;

    /** Full path of the downloaded file; null when there is no download folder. */
    public String mFileName;
    /**
     * Bare file name, including any "-n" suffix that getFreeFile added.
     */
    private String mSubFileName;

    /** Set when the download went over the Bluetooth size limit. */
    public boolean mBTLimit = false;

    /**
     * Written under the item's lock by callers, read without it by the download thread; volatile
     * makes a pause or abort request visible to the running loop.
     */
    private volatile int mProgress = 0;
    private volatile String mErrorMessage = null;
    private volatile boolean mIsDownloading = false;
    private volatile boolean mIsFinished = false;
    private volatile boolean mIsSucceed = false;
    private volatile boolean mIsPaused = false;
    private volatile boolean mIsAborted = false;

    public DownloadItem(Context context, String url, String userAgent, String contentDisposition, String mimetype,
            String cookies, long contentLength) {
        // Keeping the application context instead of the caller's avoids tying this long-lived
        // item to a shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
        mUrl = url;
        mUserAgent = userAgent;
        mContentDisposition = contentDisposition;
        mMimeType = mimetype;
        mCookies = cookies;
        mContentLength = contentLength;

        mSubFileName = URLUtil.guessFileName(mUrl, mContentDisposition, mMimeType);
        File folder = IOUtils.getDownloadFolder();
        // Without a folder mFileName stays null, and the download thread aborts with the
        // no-SD-card message.
        if (folder != null) {
            File file = getFreeFile(folder, mSubFileName);
            // Taken from the chosen file so that a "-n" suffix shows in the displayed name.
            mSubFileName = file.getName();
            mFileName = file.getAbsolutePath();
        }
    }

    /**
     * A file already in the download folder: succeeded, its path standing for its url.
     */
    public DownloadItem(String name, String path) {
        mSubFileName = name;
        mFileName = path;
        mUrl = path;
        mProgress = 100;
        mIsFinished = true;
        mIsSucceed = true;
    }

    /**
     * name, or name-1, name-2 ... before the extension when a file or another download already has
     * the name.
     */
    private static File getFreeFile(File folder, String name) {
        // Example: with photo.jpg and photo-1.jpg present, the result is photo-2.jpg. A name whose
        // only dot is its first character, such as .nomedia, is all base and becomes .nomedia-1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(folder, name);
        // Index 1 is tried first; the loop runs until a name is free both on disk and in the
        // download list.
        for (int i = 1; file.exists() || isNameTaken(file.getAbsolutePath()); i++) {
            file = new File(folder, base + "-" + i + ext);
        }
        return file;
    }

    private static boolean isNameTaken(String path) {
        Controller controller = Controller.getInstance();
        // Walks the list under the Controller's lock, so it is serialized with any code that
        // changes the list under that same lock.
        synchronized (controller) {
            for (DownloadItem item : controller.getDownloadList()) {
                // The comparison ignores case, so names differing only in case count as taken; an
                // item whose mFileName is null never matches.
                if (path.equalsIgnoreCase(item.mFileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getSubFileName() {
        return mSubFileName;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /** Percent done, 0 to 100. */
    public int getProgress() {
        return mProgress;
    }

    public boolean isSucceed() {
        return mIsSucceed;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    /** True while the download thread runs, also after a pause or abort was asked for. */
    public boolean isDownloading() {
        return mIsDownloading;
    }

    public boolean isWaiting() {
        // True for a new item and for one reset by restartDownload.
        return !mIsDownloading && !mIsFinished;
    }

    public boolean canStart() {
        return isWaiting();
    }

    /**
     * Synchronized with pause, abort and restart, so the check and the state change happen as one
     * step.
     */
    public synchronized void startDownload() {
        if (!canStart()) {
            return;
        }
        // Set before the thread starts, so a second call sees canStart() false and cannot start a
        // second thread.
        mIsDownloading = true;
        EventController.getInstance().fireDownloadEvent(EventController.EVT_DOWNLOAD_ON_START, this);
        new Thread(new DownloadRunnable()).start();
    }

    /**
     * Makes a paused or aborted item waiting again, to be downloaded from the start.
     */
    public synchronized void restartDownload() {
        // The path is left unchanged, so the next run reopens the same file with FileOutputStream,
        // which truncates it and writes from byte zero.
        mIsFinished = false;
        mIsSucceed = false;
        mIsPaused = false;
        mIsAborted = false;
        mBTLimit = false;
        mProgress = 0;
        mErrorMessage = null;
    }

    /**
     * A running download stops at its next read; a waiting one finishes paused at once.
     */
    public synchronized void pauseDownload() {
        if (mIsFinished) {
            return;
        }
        mIsPaused = true;
        // While the thread runs, only the flag is set; the read loop turns it into FINISHED_PAUSED
        // and reports it through Controller.
        if (!mIsDownloading) {
            onFinished(FINISHED_PAUSED);
        }
    }

    /**
     * A running download stops at its next read; a waiting one finishes aborted at once.
     */
    public synchronized void abortDownload() {
        if (mIsFinished) {
            return;
        }
        mIsAborted = true;
        if (!mIsDownloading) {
            onFinished(FINISHED_ABORTED);
        }
    }

    public void deleteLocalFile() {
        if (mFileName != null) {
            File file = new File(mFileName);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Records the result (FINISHED_SUCCEED, FINISHED_PAUSED or FINISHED_ABORTED) and reports it.
     */
    public void onFinished(int result) {
        // The state flags change together under the item's lock; mIsFinished makes isWaiting false
        // again once mIsDownloading is cleared.
        synchronized (this) {
            mIsDownloading = false;
            mIsFinished = true;
            if (result == FINISHED_SUCCEED) {
                mIsSucceed = true;
            } else if (result == FINISHED_PAUSED) {
                mIsPaused = true;
            } else {
                mIsAborted = true;
            }
        }
        EventController.getInstance().fireDownloadEvent(EventController.EVT_DOWNLOAD_ON_FINISHED, this);
    }

    /**
     * 1 Bluetooth, 2 Wi-Fi when this slave must download through its peer, else 0.
     */
    private int getPeerLinkType() {
        // Direct download whenever proxying is switched off, this device is the master, or there
        // is no screen-share service.
        if (!Constants.OPEN_DL_PROXY || BrowserApplication.mRunAsMaster || BrowserApplication.instance == null
                || BrowserApplication.instance.mScreenShareService == null) {
            return 0;
        }
        // Also direct when this device has a network of its own or the app link to the peer is
        // down.
        if (MainActivity.INSTANCE == null || MainActivity.INSTANCE.isNetworkUp()
                || !BrowserApplication.instance.mScreenShareService.checkAppConnection()) {
            return 0;
        }
        int type = BrowserApplication.instance.mScreenShareService.getRemoteDeviceType();
        // Any other device type from the service means no peer route.
        return (type == 1 || type == 2) ? type : 0;
    }

    private class DownloadRunnable implements Runnable {

        @Override
        public void run() {
            // Starts as aborted, so an exception before the read loop ends the download aborted.
            int result = FINISHED_ABORTED;
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // A null path is the no-download-folder case left by the constructor.
                if (mFileName == null) {
                    throw new IOException(mContext.getString(R.string.browser_Commons_SDCardErrorNoSDMsg));
                }
                int linkType = getPeerLinkType();
                URL url = new URL(mUrl);
                if (linkType == 1) {
                    connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", Constants.LOCAL_HTTPDOWNLOAD_PORT)));
                } else if (linkType == 2) {
                    connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(BrowserApplication.instance.mScreenShareService.getHttpProxyAddress(),
                                    BrowserApplication.instance.mScreenShareService.getHttpProxyPort())));
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                if (mUserAgent != null) {
                    connection.setRequestProperty("User-Agent", mUserAgent);
                }
                if (mCookies != null) {
                    connection.setRequestProperty("Cookie", mCookies);
                }

                // getResponseCode sends the request; any code other than 200 aborts, with a
                // message such as "HTTP 404".
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // getContentLength gives -1 when the length is unknown; if the announced length is
                // unknown too, no progress events fire and no early size check happens.
                long total = connection.getContentLength();
                if (total <= 0) {
                    total = mContentLength;
                }
                // Checked before the output file is opened, so a download of known oversize writes
                // nothing.
                if (linkType == 1 && total > BT_DOWNLOAD_LIMIT) {
                    throw new BluetoothLimitException();
                }

                in = connection.getInputStream();
                out = new FileOutputStream(mFileName);
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                // Set before the loop, so reaching end of stream with no pause or abort means
                // success.
                result = FINISHED_SUCCEED;
                while ((n = in.read(buffer)) != -1) {
                    // The flags are polled once per chunk of up to 8192 bytes, so a request takes
                    // effect within one read.
                    if (mIsPaused) {
                        result = FINISHED_PAUSED;
                        break;
                    }
                    if (mIsAborted) {
                        result = FINISHED_ABORTED;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // This running check catches a size that was unknown or under-reported.
                    if (linkType == 1 && done > BT_DOWNLOAD_LIMIT) {
                        throw new BluetoothLimitException();
                    }
                    if (total > 0) {
                        // Example: 5,000,000 of 10,000,000 bytes gives 500,000,000 / 10,000,000 =
                        // 50. Long arithmetic keeps done * 100 from overflowing an int, and min
                        // caps the value at 100 when more bytes arrive than were announced.
                        int percent = (int) Math.min(100, done * 100 / total);
                        // Fires only when the percent changes, so at most about 101 progress
                        // events are sent.
                        if (percent != mProgress) {
                            mProgress = percent;
                            EventController.getInstance().fireDownloadEvent(EventController.EVT_DOWNLOAD_ON_PROGRESS,
                                    DownloadItem.this);
                        }
                    }
                }
                if (result == FINISHED_SUCCEED) {
                    // When the length was unknown, progress goes straight from 0 to 100 here.
                    mProgress = 100;
                }
            } catch (BluetoothLimitException e) {
                // Caught before IOException, its superclass, so the generic handler cannot hide
                // the limit case.
                mBTLimit = true;
                mErrorMessage = mContext.getString(R.string.browser_download_limit);
                result = FINISHED_ABORTED;
            } catch (IOException e) {
                // toString is used when the exception has no message, so the error text is never
                // null here.
                mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                result = FINISHED_ABORTED;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // A failed close after a complete read turns success into abort, because the
                    // file may not be fully written; an earlier failure keeps its own message.
                    if (result == FINISHED_SUCCEED) {
                        mErrorMessage = e.getMessage();
                        result = FINISHED_ABORTED;
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The result goes to the Controller rather than straight to this item's onFinished.
            Controller.getInstance().onFinished(DownloadItem.this, result);
        }
    }

    /**
     * Being an IOException lets it pass through the same try statement; its own catch comes first.
     */
    private static class BluetoothLimitException extends IOException {
        private static final long serialVersionUID = 1L;
    }
}
