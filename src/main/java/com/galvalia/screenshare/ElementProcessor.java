/*
 * Runs one background worker that drains a FIFO queue of elements, handing each to the overridable
 * process hook. Producers call push, which adds each element's size from onElementSize to a
 * running total, wakes the worker, and then sleeps for a multiple of the recent average processing
 * time once that total passes 55, 75 or 95 percent of a 2 MB budget. The worker times every
 * process call and keeps the last eight durations, so getProcessTime can return their mean.
 * stopProcessor drops pending elements, wakes the worker so it exits, and joins it.
 */
package com.galvalia.screenshare;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.tools.Tools;

import java.util.ArrayList;

/*
 * 如果ElementProcessor需要作限制处理，需要做如下工作：
 * 1.提供一个元素处理的函数：process,虚函数,用来处理所关注的类型
 * 2.提供一个导致队列便大的方法：onPush,默认不执行什么操作，用来处理队列队列增长后的处理,比如提供限速或去除数据质量等
 * 
 * 如果关注队列buffer的大小，需要做如下处理：
 * 1.提供一个返回当前元素size的方法：onElementSize，虚函数
 */
public class ElementProcessor<T> {
    public static final String TAG = "ElementProcessor";
    /**
     * The three levels below are percentages of this budget, compared with a strict greater-than.
     */
    private static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024;   //如果队列整体超过这个大小则需要做速度处理
    private static final int BUFFER_USED_LEVEL_LOW = 55;
    private static final int BUFFER_USED_LEVEL_MIDDLE = 75;
    private static final int BUFFER_USED_LEVEL_HIGH = 95;

    private final String mName;
    /**
     * Its monitor also guards mTotalBufferSize and the writes to mDone.
     */
    private ArrayList<T> mQueue = new ArrayList<T>();
    private int mTotalBufferSize = 0;
    private boolean mDone = false;
    private Thread mProcessorThread;
    private ArrayList<Long> mProcessTimeList = new ArrayList<Long>();
    /**
     * Running sum of the entries in mProcessTimeList, so the average needs no loop.
     */
    private long mProcessTime = 0;
    private static final int TIME_LIST_SIZE = 8;

    public ElementProcessor(String name) {
        mName = name;
    }

    public final long getProcessTime() {
        synchronized (mProcessTimeList) {
            Log.i(TAG, "ElementProcessor-" + mName + ", getProcessTime, mProcessTime = " + mProcessTime + ", mProcessTimeList.size() = " + mProcessTimeList.size());
            if (mProcessTimeList.size() == 0)
                return 0;
            // Integer division, e.g. a sum of 43 ms over 8 entries gives 5 ms.
            return mProcessTime / mProcessTimeList.size();
        }
    }

    public final void startProcessor() {
        // The hook runs on every call, but a thread is created only when none exists.
        onStartProcessor();
        if (mProcessorThread == null) {
            mDone = false;
            mProcessorThread = new Thread(new WorkerThread());
            mProcessorThread.setName("ElementProcessor-" + mName + "-Thread");
            mProcessorThread.start();
        }
    }

    public final void stopProcessor() {
        onStopProcessor();
        synchronized (mQueue) {
            mDone = true;
            // Pending elements are discarded, not processed; the worker sees mDone under this lock
            // and returns.
            mQueue.clear();
            mTotalBufferSize = 0;
            mQueue.notifyAll();
        }

        if (mProcessorThread != null) {
            // The join happens outside the lock so the worker can take mQueue and observe mDone.
            Tools.joinUninterruptibly(mProcessorThread);
            mProcessorThread = null;
        }
    }

    public final void push(T element) {
        // Null elements and pushes made after stopProcessor are dropped.
        if (mDone || element == null)
            return;

        long needSleep = 0;
        int pushed = 0;
        synchronized (mQueue) {
            onPush(element);
            mTotalBufferSize += onElementSize(element);
            mQueue.add(element);
            mQueue.notifyAll();
            pushed = usedBufferPercent();
        }
        // E.g. 1.6 MB queued of 2 MB is 80 percent, above 75, so the producer sleeps twice the
        // average; with no timings yet the average is 0 and nothing sleeps. The sleep is outside
        // the lock, so the worker keeps draining meanwhile.
        if (pushed > BUFFER_USED_LEVEL_HIGH)
            needSleep = getProcessTime() * 3;
        else if (pushed > BUFFER_USED_LEVEL_MIDDLE)
            needSleep = getProcessTime() * 2;
        else if (pushed > BUFFER_USED_LEVEL_LOW)
            needSleep = getProcessTime();

        if (needSleep > 0) {
            Log.i(TAG, "ElementProcessor-" + mName + ", SpeedControl sleep = " + needSleep + ", pushed = " + pushed);
            try {
                Thread.sleep(needSleep);
            } catch (InterruptedException e) {
                // An interrupt cuts the sleep short; it is only printed and push returns normally.
                e.printStackTrace();
            }
        }
    }

    private int usedBufferPercent() {
        // Dividing as a double keeps the fraction, e.g. 1,048,576 of 2,097,152 gives 50 instead of
        // 0.
        return (int) ((mTotalBufferSize / (double) MAX_BUFFER_SIZE) * 100);
    }

     /**
      * The default does nothing, so without an override elements are only timed and discarded.
      */
     protected void process(T element) {
    }

    /*
     * 子类可以在这里写一些队列增长处理，比如限速或去除数据质量
     */
    protected void onPush(T element) {
    }

    /**
     * Returning 0 keeps the total at zero, so push never throttles.
     */
    protected int onElementSize(T element) {
        return 0;
    }

    protected void onStartProcessor() {
    }

    protected void onStopProcessor() {
    }

    class WorkerThread implements Runnable {
        /**
         * Whole seconds; limits the queue-size log to once per second, and only above the low
         * level.
         */
        private long mLastTime = 0;

        @Override
        public void run() {
            while (true) {
                try {
                    T element = null;
                    synchronized (mQueue) {
                        if (mDone)
                            return;
                        if (mQueue.isEmpty()) {
                            // wait releases the lock; continue re-checks mDone and emptiness,
                            // which also covers spurious wakeups.
                            mQueue.wait();
                            continue;
                        }

                        element = mQueue.remove(0);
                        mTotalBufferSize -= onElementSize(element);
                        // Clamped in case sizes reported at removal exceed those added at push.
                        if (mTotalBufferSize < 0)
                            mTotalBufferSize = 0;
                        long curTime = System.currentTimeMillis() / 1000;
                        if (curTime > mLastTime) {
                            if (usedBufferPercent() > BUFFER_USED_LEVEL_LOW) {
                                mLastTime = curTime;
                                Log.i(TAG, "ElementProcessor-" + mName + ", mQueue.size() = " + mQueue.size());
                            }
                        }
                    }
                    if (element != null) {
                        long startTime = System.currentTimeMillis();
                        // Runs outside the queue lock so producers can push while an element is
                        // processed.
                        process(element);
                        long useTime = System.currentTimeMillis() - startTime;
                        long subTime = 0;
                        synchronized (mProcessTimeList) {
                            // Sliding window of eight: e.g. sum 80 with oldest 10 and a new 20
                            // becomes 90.
                            if (mProcessTimeList.size() == TIME_LIST_SIZE) {
                                Long firstTime = mProcessTimeList.remove(0);
                                if (firstTime != null) {
                                    subTime = firstTime.longValue();
                                }
                            }
                            mProcessTimeList.add(Long.valueOf(useTime));
                            mProcessTime += (useTime - subTime);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from process, the hooks or wait are printed and the loop
                    // continues.
                    e.printStackTrace(System.err);
                }
            }
        }
    }
}
