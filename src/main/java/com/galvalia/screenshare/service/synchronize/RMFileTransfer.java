/*
 * Moves files between two connected devices over a TCP socket on the port from
 * ServiceConfig.getTransferFileWifiPort(). On the sending side, sendThisFile hands each file to
 * sendFilesPool, which starts one SendFileThread per file, up to ten at a time. Each thread
 * connects to the selected device, writes a JSON header ended by SEND_FILE_ENDS, waits for a
 * one-byte reply, streams the body in 2048-byte chunks and reads a one-byte verdict. On the
 * receiving side, startTransfer launches WaitingFileThread, which accepts connections and gives
 * each one to a ReceiveFileThread; that thread parses the header, checks the app, path and free
 * space, writes the body to disk and answers with the same status bytes. Both sides report
 * progress and outcomes through the FTFileTransfer passed to the constructor, and mReceivingList
 * is shared by all receive threads under its own lock so that free space is judged against every
 * file still arriving.
 */
package com.galvalia.screenshare.service.synchronize;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one listener thread and a bounded set of sender threads. The FTFileTransfer given at
 * construction supplies connection state, the peer address and the path and app checks, and it
 * receives every status code.
 */
public class RMFileTransfer {
    
    private static final String TAG = "RMFileTransfer";

    // wifi file transfer
    private static final int BUFFER_SIZE = 2048;
    /**
     * Read timeout in milliseconds, set through RMSocket.setSoTimeout on both the sender and the
     * receiver socket; a read blocked longer than 35 s throws into the exception path of sendFile
     * or ReceiveFileThread.run.
     */
    private static final int SOCKET_TIMEOUT = 35000;

    /**
     * Listener started by startTransfer. It is null until the first call and stays set afterwards,
     * so later calls do not start a second one.
     */
    private WaitingFileThread mWaitingFileThread = null;

    /**
     * Receives in progress, keyed by their local path (remotePath after informCreateFile rewrites
     * it). isStorageEnough adds entries and the finally block of ReceiveFileThread.run removes
     * them; every access synchronizes on this map.
     */
    private TreeMap<String, RMFileUnit> mReceivingList = new TreeMap<String, RMFileUnit>();
    
    /**
     * Caps the number of concurrent SendFileThreads; each thread gives its slot back in the
     * finally of its run.
     */
    protected sendFilesPool	rmSendFilePool = new sendFilesPool();

    // file send info (FTFileTransfer's Bluetooth header uses the same fields)
    static final String SEND_FILE_TITLE = "SENDFILE_VERSION";
    static final String SEND_FILE_PACKAGE_NAME = "PACKAGE_NAME";
    static final String SEND_FILE_REMOTE_PATH = "REMOTE_PATH";
    static final String SEND_FILE_EXTRA_INFO = "EXTRA_INFO";
    static final String SEND_FILE_ZIP_REMOTE_PATH = "ZIP_REMOTE_PATH";
    static final String SEND_FILE_REG_PACKAGE_NAME = "REG_PACKAGE_NAME";
    
    /**
     * Header key for the byte count of the file actually opened, which is the zip file's length
     * when a zip path is given.
     */
    static final String SEND_FILE_LENGTH = "TOTAL_LENGTH";
    /**
     * Marker written right after the JSON header. The receiver scans its first 2048 bytes for it
     * to find where the header ends and the body begins, so header plus marker must fit in
     * BUFFER_SIZE or parseFileUnit returns null.
     */
    private static final String SEND_FILE_ENDS = "\r\n<!rm>\r\n\r\n";
    
    /**
     * One-byte replies the receiver writes after reading the header; NO_ERROR is written as
     * ERROR_UNKNOWN + 1. The sender turns ERROR_UNKNOWN into -999, ERROR_STORAGE_INVALID into -9,
     * ERROR_REMOTE_FILE_INVALID into -3 and ERROR_REMOTE_FILE_SECURITY into -4 when it calls
     * informFileSent.
     */
    private static final int ERROR_UNKNOWN = 0;
    private static final int NO_ERROR = 1;
    private static final int ERROR_STORAGE_INVALID = 2;
    private static final int ERROR_REMOTE_FILE_INVALID = 3;
    private static final int ERROR_REMOTE_FILE_SECURITY = 4;

    /**
     * Callback object for connection state, the peer address, path and app checks, queue handling
     * and the status codes of both directions.
     */
    private FTFileTransfer mFTFileTransfer = null;

    /**
     * One file in flight. On the sending side it carries the local paths and the FTFile whose
     * cancel flag is polled. On the receiving side it is built from the header, with mFtFile null
     * and both local paths empty.
     */
    private class RMFileUnit {
        public final FTFile mFtFile;
    	public final String registerPackage;
        public final String packageName;
        public final String extraInfo;
        public final String filePath;
        /**
         * Not final because the receiver replaces the sender's requested path with the one
         * informCreateFile returns. It is also the key used in mReceivingList.
         */
        public String remotePath;
        public final String zipFilePath;
        /**
         * Not final because the receiver replaces it with the unzip target path from
         * getZipFileName.
         */
        public String zipRemotePath;
        /**
         * Set only on the receiving side, from the header. The sender keeps its own length inside
         * sendFile and leaves this at 0.
         */
        public long fileLength;

        RMFileUnit(FTFile ftFile, String regPackage, String packName, String fileName, String zipFileName,
        		String remoteFileName, String zipRemoteFileName, String extra) {
        	mFtFile = ftFile;
        	registerPackage = regPackage;
            packageName = packName;
            filePath = fileName;
            remotePath = remoteFileName;
            zipFilePath = zipFileName;
            zipRemotePath = zipRemoteFileName;
            extraInfo = extra;
            fileLength = 0;
        }

	    void setFileLength(long len) {
		    fileLength = len;
        }
    }
    
    public RMFileTransfer(FTFileTransfer service) {
    	mFTFileTransfer = service;
    }

    /**
     * Starts the listener at most once per instance; while mWaitingFileThread is set, later calls
     * have no effect.
     */
    public void startTransfer() {
        if (mWaitingFileThread == null) {
            mWaitingFileThread = new WaitingFileThread();
            mWaitingFileThread.start();
        }
    }

    public void stopTransfer() {
    	
    }

    /**
     * Forgets all in-flight receive registrations, so the next storage check counts only new
     * arrivals. Receive threads that are still running still remove their own key when they end.
     */
    public void resetEnv() {
    	synchronized (mReceivingList) {
            mReceivingList.clear();
        }
    }
    
    /**
     * True while ten send threads are running; in that state sendThisFile also returns false
     * without sending.
     */
    public boolean poolIsFull(){
    	return rmSendFilePool.poolIsFull();
    }
    
    /**
     * Returns false, and queues nothing, when the pool is full. The arguments shift here:
     * packageName becomes the unit's registerPackage, which canSend checks, and remotePackageName
     * becomes its packageName, which is written into the header and checked by the receiver.
     */
    public boolean sendThisFile(FTFile ftFile, String packageName, String remotePackageName, String fileName, String zipFileName,
    		String remoteFileName, String zipRemoteFileName, String extra) {
    	return rmSendFilePool.sendThisFile(ftFile, packageName, remotePackageName, fileName, zipFileName, remoteFileName, zipRemoteFileName, extra);
    }

    /**
     * Sends one RMFileUnit over a new connection, then tells FTFileTransfer whether to drop the
     * file from its sending queue or restore it.
     */
    private class SendFileThread extends Thread {

        private static final String TAG = "SendFileThread";
        private RMFileUnit needToSendFile = null;

        /**
         * threadNum is used only in the thread name.
         */
        public SendFileThread(RMFileUnit needToSendFile, int threadNum) {
            this.setName("RMFileTransfer-SendFileThread-" + threadNum);
            this.needToSendFile = needToSendFile;
        }

        @Override
        public void run() {
            try {
                if (needToSendFile != null) {
                    Log.i(TAG, "sendFileThread, Call sendFile() before, filePath = " + needToSendFile.filePath);
                    // A true result means the attempt is over, whatever its outcome, so the entry
                    // leaves the sending queue. False puts the FTFile back for another attempt.
                    if (this.sendFile()) {
                    	mFTFileTransfer.removeFromSendingQueue(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                needToSendFile.remotePath, needToSendFile.extraInfo);
                    } else {
                    	mFTFileTransfer.restoreToQueue(needToSendFile.mFtFile);
                    }
                    Log.i(TAG, "sendFileThread, Call sendFile() end, filePath = " + needToSendFile.filePath);
                }
            } catch (Exception e) {
		        e.printStackTrace(System.err);
	        } finally{
		        // Frees the pool slot on every exit, including when sendFile throws.
		        rmSendFilePool.sent();
	        }
        }

        //注意:请不轻易修改本函数,本函数关系到跨屏传文件
        // returns false when the file has to be queued again
        private boolean sendFile() {
            // isFinished stays true on every path except the generic exception handler, which sets
            // it to false when canSend still passes so that the file is queued again. Every
            // failure reported through informFileSent returns true and is not retried.
            boolean isFinished = true;
            // When canSend fails it has already reported the reason (-1, -8 or the cancel reason),
            // so this branch only logs.
            if (canSend()) {
                Socket socket = null;
                RMSocket outbound = null;
                FileInputStream is = null;
                long fileLength = 0;
                try {
                	String realPath = null;
                    realPath = needToSendFile.filePath;
                    // A non-empty zipFilePath takes precedence over filePath, and the length put
                    // in the header is that of whichever file is opened.
                    if (!TextUtils.isEmpty(needToSendFile.zipFilePath)) {
                        realPath = needToSendFile.zipFilePath;
                    }
                    File file = new File(realPath);
                    // A missing or unreadable file is reported as -3, as is the
                    // FileNotFoundException below, and counts as finished so it is not retried. A
                    // SecurityException reports -4.
                    if (!file.isFile() || !file.exists() || !file.canRead()) {
                        Log.i(TAG, "sendFileThread, Invalid file, cannot send");
                        mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                needToSendFile.remotePath, needToSendFile.extraInfo, -3, needToSendFile.zipFilePath);
                        return true;
                    } else {
                        is = new FileInputStream(file);
                        fileLength = file.length();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace(System.err);
                    mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                            needToSendFile.remotePath, needToSendFile.extraInfo, -3, needToSendFile.zipFilePath);
                    return true;
                } catch (SecurityException e) {
                    e.printStackTrace(System.err);
                    mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                            needToSendFile.remotePath, needToSendFile.extraInfo, -4, needToSendFile.zipFilePath);
                    return true;
                }

                try {
                    String hostUrl = mFTFileTransfer.getSelectedDeviceAddress();
                    // Connects to the peer's listener. Any connect or I/O failure from here on
                    // lands in the generic catch, which may queue the file again.
                    socket = new Socket(hostUrl, ServiceConfig.getTransferFileWifiPort());
                    outbound = new RMSocket(socket);
                    outbound.setSoTimeout(SOCKET_TIMEOUT);

                    OutputStream os = outbound.getOutputStream();
                    InputStream input = outbound.getInputStream();

                    // encode json
                    String sendFileHeader = encodeHeader(fileLength);
                    // encodeHeader returns null only if building the JSON fails. That case is
                    // reported as -999 and nothing is sent.
                    if (sendFileHeader != null) {
	                    os.write(sendFileHeader.getBytes());
	                    os.write(SEND_FILE_ENDS.getBytes());

	                    // The receiver answers the header with one byte. For example, a full disk
	                    // on the receiver gives ERROR_STORAGE_INVALID (2), reported here as -9.
	                    // Any value not matched below, normally NO_ERROR (1), lets the body be
	                    // sent.
	                    int res = input.read();
                        Log.i(TAG, "sendFileThread, header res = " + res);
                        if (res == ERROR_UNKNOWN) {
                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                    needToSendFile.remotePath, needToSendFile.extraInfo, -999,
		                            needToSendFile.zipFilePath);
                            return true;
                        } else if (res == ERROR_STORAGE_INVALID) {
                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                    needToSendFile.remotePath, needToSendFile.extraInfo, -9, needToSendFile.zipFilePath);
                            return true;
                        } else if (res == ERROR_REMOTE_FILE_INVALID) {
                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
		                            needToSendFile.remotePath, needToSendFile.extraInfo, -3, needToSendFile.zipFilePath);
                            return true;
                        } else if (res == ERROR_REMOTE_FILE_SECURITY) {
                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                    needToSendFile.remotePath, needToSendFile.extraInfo, -4, needToSendFile.zipFilePath);
                            return true;
                        } else if (res == 0xFF) {
                            // the receiver's write(-1): it is not connected
                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                    needToSendFile.remotePath, needToSendFile.extraInfo, -1, needToSendFile.zipFilePath);
                            return true;
                        }

                        Log.i(TAG, "sendFileThread, start send filePath = " + needToSendFile.filePath);
                        // Status 0 tells FTFileTransfer that the body transfer has begun.
                        mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                needToSendFile.remotePath, needToSendFile.extraInfo, 0, needToSendFile.zipFilePath);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long sendDataSize = 0;
                        long timeStamp = System.currentTimeMillis();
                        // canSend is checked before each 2048-byte chunk, so a disconnect, an app
                        // that becomes invalid or a cancelled FTFile stops the upload within one
                        // chunk. The loop then ends and the method returns true.
                        while (canSend()) {
                            int len = is.read(buffer, 0, BUFFER_SIZE);
                            // End of the local file. The sender waits for the receiver's verdict
                            // byte only when exactly fileLength bytes went out; a verdict of 1
                            // means the file was stored with the expected length.
                            if (len < 0) {
                                Log.e(TAG, "sendFileThread, is.read len = " + len);
                                if (sendDataSize == fileLength) {
                                    Log.i(TAG, "sendFileThread, sendDataSize = " + sendDataSize);
                                    // This read can block for up to SOCKET_TIMEOUT while the
                                    // receiver closes and checks the file. A timeout throws into
                                    // the catch below.
                                    int read = input.read();
                                    Log.i(TAG, "sendFileThread, tail res = " + read);
                                    if (read != -1) {
                                        if (read == 1) {
                                            Log.i(TAG, "sendFileThread, send file success, receive server message");
                                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                                    needToSendFile.remotePath, needToSendFile.extraInfo, 100, needToSendFile.zipFilePath);
                                            return true;
                                        }
                                        if (read == -1) {
                                            Log.i(TAG, "sendFileThread, send file failed, remote not connected");
                                            mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                                    needToSendFile.remotePath, needToSendFile.extraInfo, -1,
			                                    needToSendFile.zipFilePath);
                                            return true;
                                        }
                                    }
                                }
                                // Reached on a byte count that differs from fileLength or on any
                                // verdict other than 1. -999 is reported only if the connection
                                // still passes canSend; otherwise canSend has already reported its
                                // own code.
                                Log.i(TAG, "sendFileThread, send file failed, check reason");
                                if (canSend()) {
                                    Log.i(TAG, "sendFileThread, send file failed, confirm message is error");
                                    mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                            needToSendFile.remotePath, needToSendFile.extraInfo, -999, needToSendFile.zipFilePath);
                                }
                                return true;
                            }

                            sendDataSize += len;
                            os.write(buffer, 0, len);

                            if (System.currentTimeMillis() - timeStamp > 3000) {
                                // update progress per 3 sec
                                timeStamp = System.currentTimeMillis();
                                // Example: 1,048,576 of 4,194,304 bytes sent gives 25. Values of 0
                                // and 100 are not reported here, so those codes are left to the
                                // start and success messages.
                                int percent = (int) (sendDataSize * 1.0 / fileLength * 100);
                                Log.i(TAG, "sendFileThread, Progress of " + needToSendFile.filePath + " :" + sendDataSize + " byte - " + percent);
                                if (percent > 0 && percent < 100) {
                                    mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                            needToSendFile.remotePath, needToSendFile.extraInfo, percent, needToSendFile.zipFilePath);
                                }
                            }
                        }
                        Log.e(TAG, "sendFile, call canSend return false, 1");
                    } else {
                        mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
                                needToSendFile.remotePath, needToSendFile.extraInfo, -999, needToSendFile.zipFilePath);
                    }
                } catch (Exception e) {
                    // Any I/O failure ends up here, including a read timeout. After a one-second
                    // pause, canSend decides: if the link still looks usable, the file is marked
                    // unfinished and run restores it to the queue; otherwise canSend reports its
                    // reason and the attempt counts as finished.
                    Log.e(TAG, "sendFileThread, Exception: " + e.getMessage());
                    e.printStackTrace(System.err);
                    ScreenShareService.sendTick();
                    SystemClock.sleep(1000);
                    if (canSend()) {
                        if (mFTFileTransfer.isResumingConnection()) {
                            isFinished = false;
                        } else {
                            Log.i(TAG, "sendFileThread, service still connected, resend");
                            isFinished = false;
                        }
                    }
                } finally {
                    Log.i(TAG, "sendFileThread, Send File finally");
                    // The socket wrapper and the file stream are both closed on every exit from
                    // this try, including its early returns.
                    if (outbound != null) {
                        try {
                            outbound.close();
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                        }
                    }
                }
            } else {
                Log.e(TAG, "sendFile, call canSend return false, 0");
            }

            return isFinished;
        }

        /**
         * Checks, in order, the connection, whether registerPackage is a valid app, and the FTFile
         * cancel flag. The first failure is reported through informFileSent with -1, -8 or the
         * FTFile's cancelReason, so every false result produces exactly one status callback.
         */
        private boolean canSend() {
            boolean result = true;
            if (!mFTFileTransfer.isConnected()) {
                Log.i(TAG, "sendFileThread, ScreenShare Service Not connected");
                mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
		                needToSendFile.remotePath, needToSendFile.extraInfo, -1, needToSendFile.zipFilePath);
                result = false;
            } else if (!mFTFileTransfer.isValidApp(needToSendFile.registerPackage)) {
                Log.i(TAG, "sendFileThread, Cannot send file 2, App is invalid");
                mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
		                needToSendFile.remotePath, needToSendFile.extraInfo, -8, needToSendFile.zipFilePath);
                result = false;
            } else if (needToSendFile.mFtFile != null && needToSendFile.mFtFile.isCanceled){
            	Log.i(TAG, "sendFileThread, Cannot send file 2, canceled");
                mFTFileTransfer.informFileSent(needToSendFile.registerPackage, needToSendFile.packageName, needToSendFile.filePath,
		                needToSendFile.remotePath, needToSendFile.extraInfo, needToSendFile.mFtFile.cancelReason, needToSendFile.zipFilePath);
                result = false;
            }

            return result;
        }

        //注意:请不轻易修改本函数,本函数关系到跨屏传文件
        private String encodeHeader(long fileLength) {
            // Builds the header as a JSON array holding one object with the fixed version string,
            // paths, package names, extra info and length. The receiver reads element 0 with
            // getString for every key, so a null field, which JSONObject.put leaves out, makes the
            // receiver's parse fail.
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            String fileUnitString = null;
            try {
                jsonObject.put(SEND_FILE_TITLE, "v0.1.2");
                jsonObject.put(SEND_FILE_PACKAGE_NAME, needToSendFile.packageName);
                jsonObject.put(SEND_FILE_REMOTE_PATH, needToSendFile.remotePath);
                jsonObject.put(SEND_FILE_EXTRA_INFO, needToSendFile.extraInfo);
                jsonObject.put(SEND_FILE_LENGTH, fileLength);
                jsonObject.put(SEND_FILE_ZIP_REMOTE_PATH, needToSendFile.zipRemotePath);
                jsonObject.put(SEND_FILE_REG_PACKAGE_NAME, needToSendFile.registerPackage);
                jsonArray.put(jsonObject);
                fileUnitString = jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace(System.err);
            }
            return fileUnitString;
        }
    }

	/**
	 * Adds up, in MiB, the lengths of every file already being received plus the new one, then
	 * asks Tools.isStorageEnough whether the target location can hold them all. Example: two
	 * pending 512 MiB files and a new 1 GiB file give 2048.0. On success the unit is registered
	 * under its remotePath inside the same lock, so concurrent checks each see the space already
	 * claimed. A second unit with the same path replaces the first.
	 */
	private boolean isStorageEnough(RMFileUnit fileUnit) {
		synchronized(mReceivingList) {
			double space = 0;
            for (RMFileUnit fu : mReceivingList.values()) {
                space += fu.fileLength * 1.0 / 1024.0 / 1024.0;
            }

			space += fileUnit.fileLength * 1.0 / 1024.0 / 1024.0;
			if (Tools.isStorageEnough(fileUnit.remotePath, space)) {
				mReceivingList.put(fileUnit.remotePath, fileUnit);
				return true;
			}
		}
		return false;
	}

    /**
     * Serves one accepted connection: it parses the header, validates the target, writes the body
     * to disk and answers with status bytes, step for step against sendFile.
     */
    private class ReceiveFileThread extends Thread {

        private static final String TAG = "receiverThread";
        private final RMSocket socket;
        /**
         * Chunk buffer for the body. parseFileUnit also copies into it any bytes that followed the
         * header marker in the first reads.
         */
        private byte[] buffer = new byte[BUFFER_SIZE];
        /**
         * Number of bytes parseFileUnit copied into buffer after the marker.
         */
        private int byteCount;

        public ReceiveFileThread(RMSocket s) {
            this.setName("RMFileTransfer-ReceiveFileThread");
            socket = s;
            byteCount = 0;
        }

        /**
         * Returns the start of the first match of bytePattern in text at or after startIndex, or
         * -1. A mismatch resets the match count to 0, and the current byte is then compared with
         * the pattern's first byte. Example: pattern {a,b} in {x,a,b} reaches j = 2 at i = 2 and
         * returns 1. The whole array is scanned, including unfilled zero bytes, which cannot match
         * the marker.
         */
        public int indexOfBytes(byte[] text, byte[] bytePattern, int startIndex) {
            if (text.length == 0 || startIndex > text.length) {
                return -1;
            }

            int j = 0;
            for (int i = startIndex; i < text.length; i++) {
                while (j > 0 && bytePattern[j] != text[i]) {
                    j = 0;
                }
                if (bytePattern[j] == text[i]) {
                    j++;
                }
                if (j == bytePattern.length) {
                    return i - bytePattern.length + 1;
                }
            }

            return -1;
        }
        
        //注意:请不轻易修改本函数,本函数关系到跨屏传文件
        private RMFileUnit parseFileUnit(InputStream is) throws IOException {
        	// buffer to read
        	byte[] heads = new byte[BUFFER_SIZE];
        	// Reads into a 2048-byte array until the marker shows up, the array is full or the
        	// stream ends; if no marker appears within 2048 bytes, the result is null. The JSON is
        	// parsed from the whole array, and the unit is built with mFtFile null and empty local
        	// paths. A header whose JSON or length does not parse is logged and not returned.
        	int receiveDataSize = 0;
        	while (receiveDataSize < BUFFER_SIZE) {
	        	int len = is.read(heads, receiveDataSize, BUFFER_SIZE - receiveDataSize);
	        	if (len <= 0) {
	        		break;
		        }
	        	receiveDataSize += len;

	        	// check
 	        	byte[] ends = SEND_FILE_ENDS.getBytes();
	        	int index = indexOfBytes(heads, ends, 0);
	        	// index is where the marker starts, and moving past its 11 bytes gives the first
	        	// body byte. Example: a 300-byte header, the marker and 100 body bytes read at
	        	// once give index 311 and byteCount 100.
	        	if (index > 0) {
	        		index += ends.length;
			        byteCount = receiveDataSize - index;
	        		if (byteCount > 0) {
	        			System.arraycopy(heads, index, buffer, 0, byteCount);
			        }

			        try {
	        			JSONArray jsonArray = new JSONArray(new String(heads));
	        			if (jsonArray.length() > 0) {
	        				JSONObject jsonObject = jsonArray.getJSONObject(0);
	        				RMFileUnit receiveFileUnit =
					        new RMFileUnit(null,
							        jsonObject.getString(SEND_FILE_REG_PACKAGE_NAME),
					                       jsonObject.getString(SEND_FILE_PACKAGE_NAME), "",
							        "",  jsonObject.getString(SEND_FILE_REMOTE_PATH), jsonObject.getString(SEND_FILE_ZIP_REMOTE_PATH),
		                            jsonObject.getString(SEND_FILE_EXTRA_INFO));

	        				// The length is read through getString and Long.parseLong. A
	        				// NumberFormatException is caught together with the JSON errors.
	        				receiveFileUnit.setFileLength(Long.parseLong(jsonObject.getString(SEND_FILE_LENGTH)));
	        				return receiveFileUnit;
				        }
	        		} catch (JSONException | NumberFormatException e) {
				        e.printStackTrace();
			        }
		        }
        	}
        	return null;
        }

        @Override
        public void run() {
        	RMFileUnit receiveFileUnit = null;
            InputStream is = null;
            OutputStream output = null;
            try {
                // Same 35 s read timeout as the sender, so a stalled peer ends the header read or
                // the body loop with an exception.
                socket.setSoTimeout(SOCKET_TIMEOUT);
                is = socket.getInputStream();
                output = socket.getOutputStream();

                if (is != null) {
                	receiveFileUnit = parseFileUnit(is);
                }

                // No usable header: the reply is ERROR_UNKNOWN (0), which the sender reports as
                // -999, and the socket is closed without touching mReceivingList.
                if (receiveFileUnit == null) {
                    output.write(0);
                    socket.close();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
                return;
            }

            // From here on receiveFileUnit is non-null, which the finally block relies on.
            try {
                FileOutputStream os = null;
                long receiveDataSize = 0;
                String path = null;

                // check invalid file
                try {
                	// Because output is passed, a failing check also writes its reply byte: -1
                	// when not connected, or 0 when packageName is not a valid app.
                	if (!canReceive(receiveFileUnit, output)) {
                        Log.e(TAG, "receiverThread, check canReceive failed, 0");
                		return;
                    }
                    // informCreateFile maps the requested path to the local file to create. That
                    // path becomes remotePath, the key that isStorageEnough and the finally
                    // cleanup use.
                    path = mFTFileTransfer.informCreateFile(receiveFileUnit.packageName, receiveFileUnit.remotePath);
                    if(mFTFileTransfer.isValidFilePath(path)){
                        receiveFileUnit.remotePath = path;
                        if (!isStorageEnough(receiveFileUnit)) {
                            Log.e(TAG, "receiverThread, failed, Storage not Enough");
                            output.write(ERROR_STORAGE_INVALID);
                            return;
                        }

                        // reset zip file to dest path
                        if (!TextUtils.isEmpty(receiveFileUnit.zipRemotePath)) {
                            // For a zipped transfer the bytes go to the path from getZipFileName
                            // instead, and zipRemotePath is updated to that path.
                            path = mFTFileTransfer.getZipFileName(receiveFileUnit.zipRemotePath, "unzip");
                            receiveFileUnit.zipRemotePath = path;
                        }
                        if (mFTFileTransfer.isValidFilePath(path)) {
	                        Log.i(TAG, "receiverThread, received file, store path = " + path);

                            // file checked, let us send received file message
                            os = new FileOutputStream(path);
                        } else {
                            Log.e(TAG, "receiverThread, failed, invalid zip path");
                        }
                    }else{
                        Log.e(TAG, "receiverThread, failed, invalid path");
                    }

                    // os is still null if either path check failed. The sender then gets
                    // ERROR_REMOTE_FILE_INVALID and reports -3.
                    if (os == null) {
                        output.write(ERROR_REMOTE_FILE_INVALID);
                        return;
                    }
                } catch (FileNotFoundException e1) {
                    Log.e(TAG, "receiverThread, failed, FileNotFoundException");
                    output.write(ERROR_REMOTE_FILE_INVALID);
                    return;
                } catch (SecurityException e1) {
                    Log.e(TAG, "receiverThread, failed, SecurityException");
                    output.write(ERROR_REMOTE_FILE_SECURITY);
                    return;
                }

                // success, send receive file message
                output.write(ERROR_UNKNOWN + 1);
                // The byte 1 just written (NO_ERROR) lets the sender start streaming, and status 0
                // announces the start locally.
                mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
                        receiveFileUnit.remotePath, receiveFileUnit.extraInfo, 0, receiveFileUnit.zipRemotePath);

                long timeStamp = System.currentTimeMillis();
                Log.i(TAG, "receiverThread, Start receive File body, FileLength = " + receiveFileUnit.fileLength);
                // Reads until fileLength bytes have arrived or the stream ends. canReceive is
                // called on each chunk without output, since no reply byte is expected in the
                // middle of the body.
                while (receiveDataSize < receiveFileUnit.fileLength) {
                    int len = is.read(buffer, 0, BUFFER_SIZE);
                    if (len < 0) {
                        Log.e(TAG, "receiverThread, Start receive File body, len = " + len);
                        break;
                    }

                    // check
                    if (!canReceive(receiveFileUnit, null)) {
                        Log.e(TAG, "receiverThread, check canReceive failed, 1");
                        return;
                    }

                    os.write(buffer, 0, len);
                    receiveDataSize += len;

                    if (System.currentTimeMillis() - timeStamp > 3000) {
                        // update progress per 3 sec
                        timeStamp = System.currentTimeMillis();
                        int percent = (int) (receiveDataSize * 1.0 / receiveFileUnit.fileLength * 100);
                        if (percent > 0 && percent < 100) {
                            mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
                                    receiveFileUnit.remotePath, receiveFileUnit.extraInfo, percent, receiveFileUnit.zipRemotePath);
                        }
                    }
                }

                // The file is closed before the final checks. Because output is passed to the next
                // check, a disconnect or invalid app found there is answered with the canReceive
                // reply instead of a verdict byte.
                os.close();

                // check
                if (!canReceive(receiveFileUnit, output)) {
                    Log.e(TAG, "receiverThread, check canReceive failed, 2");
                    return;
                }
                
                // Check file 
                String realPath = path;

	            Log.i(TAG, "receiverThread, receive file realPath = " + realPath);
                File f = new File(realPath);
                // Success needs both the byte count read from the socket and the length on disk to
                // equal the header's fileLength. The verdict byte is 1 on success and 0 otherwise;
                // the sender turns these into 100 or -999, and this side reports -7 on failure.
                if (receiveDataSize == receiveFileUnit.fileLength && f.exists() && f.isFile() &&
                        f.length() == receiveFileUnit.fileLength) {
                	Log.i(TAG, "receiverThread, receive file success receiveDataSize = " + receiveDataSize);

                    output.write(1);
                    Log.i(TAG, "receiverThread, receive file success, send message to client");
                    mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
                            receiveFileUnit.remotePath, receiveFileUnit.extraInfo, 100, receiveFileUnit.zipRemotePath);
                } else {
                    Log.i(TAG, "receiverThread, receive file failed, send message to client");
                    // send messsage failed
                    output.write(0);
                    mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
	                        receiveFileUnit.remotePath, receiveFileUnit.extraInfo, -7, receiveFileUnit.zipRemotePath);
                }
            } catch (Exception e2) {
                // Reached on a read timeout or another failure during the transfer. After one
                // second, if canReceive still passes and isResumingConnection is false, -7 is
                // reported and the log states the remote is expected to resend; the sender's own
                // catch queues the file again when its checks pass.
                Log.i(TAG, "receiverThread, Exception e2 :" + e2.getMessage());
                e2.printStackTrace(System.err);

                SystemClock.sleep(1000L);
                try {
                    if (canReceive(receiveFileUnit, null)) {
                        if (mFTFileTransfer.isResumingConnection()) {
                            Log.i(TAG, "receiverThread, isResumingConnection");
                        } else {
                            Log.i(TAG, "receiverThread, service still connected, wait for remote resend");
                            mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
	                                receiveFileUnit.remotePath, receiveFileUnit.extraInfo, -7, receiveFileUnit.zipRemotePath);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "receiverThread, Exception e2 e2");
                    e.printStackTrace(System.err);
                }
            } finally {
            	// Runs on every exit after the header was parsed, including early returns, so the
            	// key is dropped even when isStorageEnough never added it; removing an absent key
            	// leaves the map unchanged.
            	if (!TextUtils.isEmpty(receiveFileUnit.remotePath)) {
            		synchronized(mReceivingList) {
            			Log.i(TAG, "receiverThread, remove from mReceivingList, key = " + receiveFileUnit.remotePath);
            			mReceivingList.remove(receiveFileUnit.remotePath);
            		}
        		}
                
                try {
                	// The 500 ms pause comes before the socket is closed and after any last reply
                	// byte has been written.
                	SystemClock.sleep(500);
                    socket.close();
                } catch (Exception e) {
                }

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        }

        /**
         * Checks the connection, then whether the header's packageName is a valid app. Each
         * failure is reported through informReceivedFile with -1 or -8 and, when output is
         * non-null, also answered to the sender; OutputStream.write keeps only the low 8 bits, so
         * -1 goes out as the byte 0xFF.
         */
        private boolean canReceive(RMFileUnit receiveFileUnit, OutputStream output) throws IOException {
            boolean result = true;
            if (!mFTFileTransfer.isConnected()) {
                Log.e(TAG, "receiverThread, Service not connected 2, cannot receive file.");
                if (output != null) {
                    output.write(-1);
                }
                mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
	                    receiveFileUnit.remotePath, receiveFileUnit.extraInfo, -1, receiveFileUnit.zipRemotePath);
                result = false;
            } else if (!mFTFileTransfer.isValidApp(receiveFileUnit.packageName)) {
                Log.i(TAG, "receiverThread, Cannot receive file 2, App is invalid");
                if (output != null) {
                    output.write(0);
                }
                mFTFileTransfer.informReceivedFile(receiveFileUnit.registerPackage, receiveFileUnit.packageName, receiveFileUnit.filePath,
	                    receiveFileUnit.remotePath, receiveFileUnit.extraInfo, -8, receiveFileUnit.zipRemotePath);
                result = false;
            }
            
            return result;
        }
    }

    /**
     * Listener bound to the transfer port. It accepts connections in a loop and starts one
     * ReceiveFileThread per connection, so several receives can run in parallel.
     */
    private class WaitingFileThread extends Thread {

        private static final String TAG = "Receive_File_Thread";
        RMServerSocket serverSocket = null;

        public WaitingFileThread() {
            this.setName("RMFileTransfer-WaitingFileThread");
        }
        
        /**
         * Closes the server socket and, after 300 ms, clears serverSocket; run's loop ends at its
         * next check of serverSocket.
         */
        public void stopService() {
        	RMServerSocket ss = serverSocket; 
        	try {
	            if (ss != null) {
	                serverSocket.close();
	                try {
	                    sleep(300);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                serverSocket = null;
	            }
            } catch (IOException e) {
	            e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // If the port cannot be bound, the thread ends at once and this instance receives no
            // files.
            try {
                serverSocket = new RMServerSocket(new ServerSocket(ServiceConfig.getTransferFileWifiPort()));
            } catch (IOException e) {
                serverSocket = null;
                e.printStackTrace(System.err);
                return;
            }
            while (serverSocket != null) {
                RMSocket socket = null;
                try {
                    Log.i(TAG, "waiting connecting");
                    socket = serverSocket.accept();
                    Log.i(TAG, "connected");
                    ReceiveFileThread workThread = new ReceiveFileThread(socket);
                    if (workThread != null) {
                        workThread.start();
                    }
                } catch (IOException se) {
                	// Accept failures wait 500 ms before the next accept, so a repeated error does
                	// not spin the loop.
                	Log.e(TAG, "*** Error 1: " + se.getMessage());
                    se.printStackTrace(System.err);
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
	                    e.printStackTrace();
                    }
                } catch (Exception e) {
	                // Any other failure closes the accepted socket, if there is one, before the
	                // same pause.
	                Log.e(TAG, "** ERROR 2:" + e.getMessage());
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e1) {
                        	Log.e(TAG, "---");
                        }
                    }
                    try {
	                    sleep(500);
                    } catch (InterruptedException e1) {
	                    e1.printStackTrace();
                    }
                }
            }
        }

    }
    
    /**
     * Counts running SendFileThreads under thread_lock and allows at most WORKING_THREAD_NUMBER at
     * once; sendThisFile takes a slot and each thread returns it through sent.
     */
    private class sendFilesPool {
	    private static final int WORKING_THREAD_NUMBER = 10;
        private static final String TAG = "sendFilesPool";
        
	    Object thread_lock = new Object();
	    int threadCount = 0;
	    
	    boolean poolIsFull(){
	    	return (threadCount >= WORKING_THREAD_NUMBER);
	    }
	    
	    public void sent(){
	        synchronized (thread_lock) {
		        threadCount--;
	        }
	    }
	    boolean sendThisFile(FTFile ftFile, String regPackage, String packName, String fileName, String zipFileName,
	                         String remoteFileName, String zipRemoteFileName, String extra){
	    	boolean isOk = false;
	        synchronized (thread_lock) {
		        RMFileUnit newFileUnit = new RMFileUnit(ftFile, regPackage, packName, fileName, zipFileName,
				        remoteFileName, zipRemoteFileName, extra);
		
		        // Example: with 9 threads running, the new thread gets number 9 in its name and
		        // the count becomes 10; after that, calls return false until some thread calls
		        // sent.
		        if (threadCount < WORKING_THREAD_NUMBER) {
			        SendFileThread thread = new SendFileThread(newFileUnit, threadCount);
			        if (thread != null) {
				        thread.start();
				        isOk = true;
				        threadCount++;
				        Log.e(TAG, "Start a new thread to send file - No." + threadCount);
			        }
		        }
	        }
            return isOk;
	    }
    }
}
