package com.galvalia.screenshare.service.synchronize;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.tools.Tools;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * create a thread for processing background FTFile, 
 * so that the task of FTFileProcess can be executed 
 * later or in order
 * 
 */
public class FTFileProcess {

    private static final String TAG = "FTFileProcess";
    
    /**
     * The processing queue
     */
    private final ArrayList<FTFile> mQueue = new ArrayList<FTFile>();

    /**
     * WorkThread stop flag.
     * if true, the WorkThread will exit.
     */
    private boolean mDone = false;

    /**
     * An instance of Thread class, which is used
     * to do the WorkerThread operations.
     */
    private Thread mProcessorThread;

    /**
     * WorkerThread name
     */
    private String mThreadName = "FTFileProcess";
    
    /**
     * currently processing file task
     */
    private FTFile mProcessingFile = null;
    
    /**
     * Constructor
     */
    public FTFileProcess(String name) {
        mThreadName = name;
    }

    /**
     * cancel all file tasks of the given package, in the processing queue or being processed
     * @param packageName
     * @param reason
     */
    public final synchronized void cancelProcessFileByPackageName(String packageName, int reason) {
        // Locks are taken in the order this, then mQueue, here and in the other cancel methods.
        Log.i(TAG, "cancelProcessFileByPackageName, packageName = " + packageName);
        if (packageName == null) {
            Log.e(TAG, "cancelProcessFileByPackageName, invalid packageName");
            return;
        }

        synchronized (mQueue) {
            // After each removal the scan starts over from index 0, because removing shifts later
            // elements. This ends when no entry of the package is left.
            while(true){
                int index = -1;
                for (int i = 0; i < mQueue.size(); i++) {
                    FTFile ftFile = mQueue.get(i);
                    if (packageName.equals(ftFile.packageName)) {
                        ftFile.isCanceled = true;
                        index = i;
                        break;
                    }
                }
                
                if (index != -1) {
                    FTFile fileToCancel = mQueue.remove(index);
                    // The callback runs while holding both locks, so it must not wait on the
                    // worker thread.
                    onProcessFileCanceled(fileToCancel, reason);
                } else {
                    break;
                }
            }
        }
        // Read once into a local so the worker cannot null it between the check and the use.
        FTFile ftFile = mProcessingFile;
        if(ftFile != null && packageName.equals(ftFile.packageName)){
            // A file already being processed is only flagged. processFile has to check isCanceled
            // to stop early.
            ftFile.isCanceled = true;
            onProcessFileCanceled(ftFile, reason);
            Log.i(TAG, "cancelProcessFileByPackageName, canceled from Processing");
        }
    }

    /**
     * cancel all current file tasks, in the processing queue or being processed
     * @param reason
     */
    public final synchronized void cancelProcessFileAll(int reason) {
        Log.i(TAG, "cancelProcessFileAll");
        synchronized(mQueue) {
            Iterator<FTFile> it = mQueue.iterator();
            while (it.hasNext()) {
                FTFile ftFile = it.next();
                ftFile.isCanceled = true;
                // Every queued file gets the callback before the queue is emptied.
                onProcessFileCanceled(ftFile, reason);
            }
            mQueue.clear();
        }
        FTFile ftFile = mProcessingFile;
        if (ftFile != null) {
            ftFile.isCanceled = true;
            onProcessFileCanceled(ftFile, reason);
            Log.i(TAG, "cancelProcessFileAll, canceled from Processing");
        }
    }
    
    /**
     * cancel a file task we handling, this file task may be in the processing queue or being processed
     * @param ftFile
     * @param reason
     * @return ture, if this file was found from the background handling task, and canceled
     */
    public final synchronized boolean cancelProcessFile(FTFile ftFile, int reason) {
        boolean foundInQueue = false;
        Log.i(TAG, "cancelProcessFile");
        
        synchronized(mQueue) {
            // Matching is by equals, so any FTFile with the same clientPath and serverPath counts
            // as the same task.
            int index = this.findItem(mQueue, ftFile);
            
            if (index >= 0 && index < mQueue.size()) {
                FTFile fileInQueue = mQueue.remove(index);
                fileInQueue.isCanceled = true;
                foundInQueue = true;
                // The callback receives the caller's argument, not the queued instance removed
                // just above.
                onProcessFileCanceled(ftFile, reason);
                Log.i(TAG, "cancelProcessFile, canceled from Queue");
            }
        }

        if (!foundInQueue) {
            FTFile processingFile = mProcessingFile;
            if (processingFile != null && processingFile.equals(ftFile)) {
                processingFile.isCanceled = true;
                onProcessFileCanceled(ftFile, reason);
                Log.i(TAG, "cancelProcessFile, canceled from Processing");
            } else {
                // False only when the file is neither queued nor currently processing.
                return false;
            }
        }
        return true;
    }
    
    /**
     * override while need to do something when a older FTFile canceled
     * @param ftFile 
     * @param reason
     */
    protected void onProcessFileCanceled(FTFile ftFile, int reason) {
    }

    /**
     * return true, if the given FTFile is in the queue or currently being processed.
     * which also means, this FTFile is not finished
     */
    public final boolean isProcessing(FTFile ftFile) {
        // Not synchronized on this, so it can run concurrently with the cancel methods. It takes
        // only the queue lock.
        boolean found = false;
        FTFile fileInQueue = null;

        Log.i(TAG, "isProcessing");

        synchronized(mQueue){
            int index = this.findItem(mQueue, ftFile);
            if (index >= 0 && index < mQueue.size()) {
                fileInQueue = mQueue.get(index);
                found = true;
            }
        }

        if (fileInQueue != null) {
            Log.i(TAG, "isProcessing, in Queue");
        } else {
            FTFile processingFile = mProcessingFile;
            if (processingFile != null && processingFile.equals(ftFile)) {
                found = true;
                Log.i(TAG, "isProcessing, in Processing");
            }
        }

        return found;
    }
    
    /**
     * return the index of the given ftFile if it is in the queue, otherwise -1
     * @param queue
     * @return index
     */
    private int findItem(ArrayList<FTFile> queue, FTFile ftFile) {
        for (int i = 0; i < queue.size(); i++) {
            FTFile file = queue.get(i);
            if (file.equals(ftFile)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * this function should be called after instance a FTFileProcess,
     * and then push ftFile task to the thread.
     */
    public final void startTask() {
        // A second call while the worker exists does nothing.
        if (mProcessorThread == null) {
            mDone = false;
            mProcessorThread = new Thread(new WorkerThread());
            mProcessorThread.setName(mThreadName);
            mProcessorThread.start();
        }
    }

    /**
     * set the stop flag, clear the queue and wait for the WorkThread to exit
     */
    public final void stopTask() {
        // Queued files are discarded here without onProcessFileCanceled being called.
        mProcessingFile = null;
        synchronized (mQueue) {
            mDone = true;
            mQueue.clear();
            mQueue.notifyAll();
        }

        if (mProcessorThread != null) {
            Tools.joinUninterruptibly(mProcessorThread);
            mProcessorThread = null;
        }
    }
    
    /**
     * push an input ftFile to the mQueue, it will be processed in the WorkerThread.
     * all elements will be handled in order, but not delay.
     * @param ftFile
     */
    public final void pushFile(FTFile ftFile) {
        // After stopTask, pushes are ignored until startTask runs again.
        if(mDone || ftFile == null){
            return;
        }
        synchronized(mQueue){
            // Files are handled strictly in push order, one at a time.
            mQueue.add(ftFile);
            mQueue.notifyAll();
        }
    }
    
    /**
     * override while the FTFile will be process outside lock
     * 
     * @param file
     */
    protected void processFile(FTFile file) {
    }
    
    /**
     * a thread that will start in startTask().
     * 
     */
    class WorkerThread implements Runnable {
        /**
         * Main thread loop
         * Cycle and process elements from the queue one at a time.
         */
        public void run() {
            while (true) {
                try {
                    FTFile ftFile = null;
                    synchronized (mQueue) {
                        if (mDone) {
                            return;
                        }

                        if (mQueue.isEmpty()) {
                            // After waking, the loop restarts to re-check mDone and emptiness.
                            mQueue.wait();
                            continue;
                        }
                        
                        ftFile = mQueue.remove(0);
                    }

                    if(ftFile != null) {
                        // mProcessingFile is set only for the duration of processFile, so the
                        // cancel and isProcessing calls can see the running task.
                        mProcessingFile = ftFile;
                        try {
                            FTFileProcess.this.processFile(ftFile);
                        } finally {
                            mProcessingFile = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }
}
