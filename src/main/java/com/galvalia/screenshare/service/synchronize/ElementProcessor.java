package com.galvalia.screenshare.service.synchronize;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.tools.Tools;

import java.util.ArrayList;

/**
 * create a thread for a specific ArrayList<T> for implementing,
 * 
 */
public class ElementProcessor<T> {

    public static final String TAG = "ElementProcessor";
    
    /**
     * the max buffer size is 2M
     */
    private static final int MAX_BUFFER_SIZE = 2048*1024;
    
    /**
     * when the processing queue buffer usage has been higher than 55%,
     * reduce the frequent of adding input data to the queue
     */
    private static final int BUFFER_USED_LEVEL_LOW = 55;
    
    /**
     * when the processing queue buffer usage has been higher than 75%,
     * further reduce the frequent of adding input data to the queue
     */
    private static final int BUFFER_USED_LEVEL_MIDDLE = 75;
    
    /**
     * when the processing queue buffer usage has been higher than 95%,
     * further more reduce the frequent of adding input data to the queue
     */
    private static final int BUFFER_USED_LEVEL_HIGH = 95;
    
    /**
     * The size of the statistic list
     */
    private static final int TIME_LIST_SIZE = 8;

    /**
     * The name of the processor, used for debug
     */
    private final String mName;
    
    /**
     * The processing queue
     */
    private ArrayList<T> mQueue = new ArrayList<T>();

    /**
     * The total size of the processing queue now, not processing yet.
     */
    private int mTotalBufferSize = 0;
    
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
     * The list used for counting the last "TIME_LIST_SIZE" items processing averagely
     */
    private ArrayList<Long> mProcessTimeList = new ArrayList<Long>();
    
    /**
     * Running sum of the intervals currently held in mProcessTimeList, kept so the average does
     * not need a rescan.
     */
    private long mProcessTime = 0;
    
    /**
     * Constructor of the Thread class ElementProcessor
     */
    public ElementProcessor(String name){
        mName = name;
    }

    /**
     * Return an average process time of the last "TIME_LIST_SIZE" elements
     * @return
     */
    public final long getProcessTime(){
        synchronized (mProcessTimeList) {
            Log.i(TAG, "ElementProcessor-" + mName + ", getProcessTime, mProcessTime = " + mProcessTime 
                    + ", mProcessTimeList.size() = " + mProcessTimeList.size());
            if (mProcessTimeList.size() == 0) {
                return 0;
            }
            // Example: intervals 10, 20 and 30 ms give 60 / 3 = 20 ms.
            return mProcessTime / mProcessTimeList.size();
        }
    }

    /**
     * this function should be called after instance an ElementProcessor,
     * and then push input data to the thread quickly.
     * 
     * this function can be called again while it is running, ignore the call
     * this function can be called again after it had been stopped, restart the WorkThread
     */
    public final void startProcessor() {
        // The hook runs on every call, even when the worker is already running and no new thread
        // is started.
        onStartProcessor();
        
        if (mProcessorThread == null) {
            mDone = false;
            mProcessorThread = new Thread(new WorkerThread());
            mProcessorThread.setName("ElementProcessor-" + mName + "-Thread");
            mProcessorThread.start();
        }
    }

    /**
     * set the stop flag, clear the queue and wait for the WorkThread to exit
     */
    public final void stopProcessor() {
        onStopProcessor();
        
        // mDone is set under the queue lock and waiters are woken, so a worker blocked in wait()
        // sees the flag and exits. Queued elements are dropped without being processed.
        synchronized (mQueue) {
            mDone = true;
            mQueue.clear();
            mTotalBufferSize = 0;
            mQueue.notifyAll();
        }

        if (mProcessorThread != null) {
            Tools.joinUninterruptibly(mProcessorThread);
            mProcessorThread = null;
        }
    }
    
    /**
     * push an input data to the mQueue, it will be processed in the WorkerThread.
     * if the queue usage is high, the caller is slowed down by sleeping
     * 
     * @param element
     */
    public final void push(T element) {
        // After stopProcessor, pushes are ignored. Null elements are never queued.
        if (mDone || element == null) {
            return;
        }
        
        int pushed = 0;
        synchronized (mQueue) {
            // onPush runs under the queue lock, so it is serialized with other pushes and with
            // removal by the worker.
            onPush(element);
            
            // push the input element to the processing queue
            mTotalBufferSize += onElementSize(element);
            mQueue.add(element);
            mQueue.notifyAll();
            
            // get the current processing queue usage
            pushed = usedBufferPercent();
        }
        
        // calculate the sleep time while queue usage is high
        long sleep = 0;
        // Example: 1,258,292 bytes queued is 60%, above 55, so the caller sleeps one average
        // process time. Above 75% it sleeps twice that, above 95% three times.
        if (pushed > BUFFER_USED_LEVEL_HIGH) {
            sleep = getProcessTime() * 3;
        } else if (pushed > BUFFER_USED_LEVEL_MIDDLE) {
            sleep = getProcessTime() * 2;
        } else if (pushed > BUFFER_USED_LEVEL_LOW) {
            sleep = getProcessTime();
        }
        
        // sleep for speed control outside the queue-lock
        if (sleep > 0 ) {
            Log.i(TAG, "ElementProcessor-" + mName + ", SpeedControl sleep = " + sleep + ", pushed = " + pushed);
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * get current processing queue usage, return a integer between 0 to 100
     * 
     * @return the usage, 100 indicates the queue is full
     */
    private int usedBufferPercent(){
        // Truncates toward zero. For example, 1,048,576 bytes is exactly 50.
        return (int)(100.0 * mTotalBufferSize / MAX_BUFFER_SIZE);
    }
    
    /**
     * a thread that will start in startProcessor().
     * 
     */
    class WorkerThread implements Runnable {

        private long mLastTime = 0;
        
        /**
         * Main thread loop
         * Cycle and process elements from the queue one at a time.
         */
        public void run() {
            while (true) {
                try {
                    T element = null;
                    synchronized (mQueue) {
                        if (mDone) {
                            return;
                        }

                        if (mQueue.isEmpty()) {
                            // After waking, the loop restarts to re-check mDone and emptiness.
                            // This covers stop requests and spurious wakeups.
                            mQueue.wait();
                            continue;
                        }
                        
                        element = mQueue.remove(0);
                        // reduce the total buffer size after processing
                        mTotalBufferSize -= onElementSize(element);
                        // Clamped at 0 in case onElementSize returns a different size at removal
                        // than it did at push.
                        if (mTotalBufferSize < 0) {
                            mTotalBufferSize = 0;
                        }
                        
                        long curTime = System.currentTimeMillis() / 1000;
                        // Logs the queue length at most once per wall-clock second, and only while
                        // usage is above 55%.
                        if ((curTime > mLastTime) 
                                && (usedBufferPercent() > BUFFER_USED_LEVEL_LOW) ) {
                            mLastTime = curTime;
                            Log.i(TAG, "ElementProcessor-" + mName + ", mQueue.size() = " + mQueue.size());
                        }
                    }

                    if (element != null) {
                        long startTime = System.currentTimeMillis();
                        
                        // Runs outside the lock, so producers are not blocked while an element is
                        // processed.
                        process(element);
                        
                        long interval = System.currentTimeMillis() - startTime; 
                        long timeOut = 0;
                        // Keeps only the last 8 intervals. Example: with 8 stored, dropping the
                        // oldest 10 ms and adding 25 ms raises mProcessTime by 15.
                        synchronized (mProcessTimeList) {
                            if (mProcessTimeList.size() == TIME_LIST_SIZE) {
                                timeOut = mProcessTimeList.remove(0);
                            }
                            mProcessTimeList.add(interval);
                            mProcessTime = mProcessTime + (interval - timeOut);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from one element is logged and the loop continues with the
                    // next element.
                    e.printStackTrace(System.err);
                }
            }
        }
    }
    
    /**
     * override while the element will be handled outside lock
     * 
     * @param element
     */
    protected void process(T element){
    }

    /**
     * override while need to do something when push a element
     * 
     * @param element
     */
    protected void onPush(T element){
    }
    
    /**
     * override to calculate the used buffer size of the element.
     * 
     * @param element
     * @return the size of the element
     */
    protected int onElementSize(T element) {
        return 0;
    }
    
    protected void onStartProcessor(){
    }
    
    protected void onStopProcessor(){
    }
    
}
