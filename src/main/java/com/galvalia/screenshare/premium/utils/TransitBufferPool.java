/*
 * Keeps two reusable pools of BtStreamTransit.transitBuffer objects, one for data and one for
 * commands, behind a lazily created shared instance. getTransit hands out an idle entry from the
 * chosen pool or appends a new one. recycleTransit marks an entry idle again and trims its pool
 * once both the pool size and the idle count pass the cap, while onLowMemory drops idle entries
 * more aggressively. Entries stay in their pool while in use. Each pool's idle count is kept by
 * hand alongside the entries' own idle flags, and the methods that change them are synchronized on
 * the instance.
 */
package com.galvalia.screenshare.premium.utils;

import android.util.Log;

import java.util.ArrayList;

public class TransitBufferPool {
    private static final String TAG = "transit_Pool";
    private static final boolean DEBUG = Constants.DEBUG_ALL;
    static TransitBufferPool _transitBufferPool = null;
    /**
     * Caps per pool; recycleTransit trims only once both the pool size and its idle count pass
     * them.
     */
    public static final int MAX_CMD_POOL_SIZE = 200;
    public static final int MAX_DATA_POOL_SIZE = 50;
    
    public static  TransitBufferPool instance()
    {
        if (_transitBufferPool == null)
            _transitBufferPool = new TransitBufferPool();
        return _transitBufferPool;
    }
    
    private final ArrayList<BtStreamTransit.transitBuffer> transitDataBuffers = new ArrayList<BtStreamTransit.transitBuffer>();
    private final ArrayList<BtStreamTransit.transitBuffer> transitCmdBuffers = new ArrayList<BtStreamTransit.transitBuffer>();

    /**
     * Idle entries per pool: lowered when getTransit reuses one or trimming removes some, raised
     * by recycleTransit.
     */
    private int mFreeCommandTransitCount = 0;
    private int mFreeDataTransitCount = 0;
    public synchronized BtStreamTransit.transitBuffer getTransit(final int maxBuffer) {
        // A positive maxBuffer selects the data pool, and zero or negative selects the command
        // pool; the value has no other use here.
        ArrayList<BtStreamTransit.transitBuffer> buf = (maxBuffer>0)? transitDataBuffers:transitCmdBuffers;
        // The scan is skipped when the idle count is zero, so a new entry is created without
        // looking.
        if ((maxBuffer > 0 && mFreeDataTransitCount > 0 ) ||
                (maxBuffer <= 0 && mFreeCommandTransitCount > 0) ) {
            for (BtStreamTransit.transitBuffer transit : buf){
                if (transit.isIdle()) {
                    transit.setIdle(false); // set in use;
                    if (DEBUG) Log.w(TAG, "find transit in "+(maxBuffer>0?"data":"cmd")+" pool : "+buf.indexOf(transit)+"/"+buf.size());
                    if (maxBuffer>0) mFreeDataTransitCount--;
                    else mFreeCommandTransitCount--;
                    return transit;
                }
            }
        }

        // Appended to the pool even though it is handed out, so a later recycleTransit can make it
        // available for reuse.
        BtStreamTransit.transitBuffer tmpBuf = new BtStreamTransit.transitBuffer();
        buf.add(tmpBuf);

        if (DEBUG) Log.w(TAG, "create a new transit in "+(maxBuffer>0?"data":"cmd")+" pool : index = "+tmpBuf.transitId+", size = "+buf.size());
        return tmpBuf;
    }
    
    protected int getFreeDataPoolSize(){return mFreeDataTransitCount;}
    
    protected int getFreeCmdPoolSize(){return mFreeCommandTransitCount;}
    
    /**
     * Collects idle entries in list order, stopping once one more than leafSize has been
     * collected, then clears and removes them. It returns how many were removed so the caller can
     * lower its idle count. Removal happens in a second loop because removing inside the for-each
     * would throw ConcurrentModificationException.
     */
    public synchronized int freePartialBufferPool(ArrayList<BtStreamTransit.transitBuffer> transitBuffer, int leafSize){
        ArrayList<BtStreamTransit.transitBuffer> leafArray = new ArrayList<BtStreamTransit.transitBuffer>();
        int freeCount = 0;
        for (BtStreamTransit.transitBuffer transit : transitBuffer){
            if (transit.isIdle()) {
                leafArray.add(transit);
                freeCount++;
            } else continue;
            
            if (freeCount>leafSize) break;
        }
        for (BtStreamTransit.transitBuffer transit : leafArray){
            transit.clearBuffer();
            transitBuffer.remove(transit);
        }
        leafArray.clear();
        return freeCount;
    }
    public synchronized int recycleTransit(BtStreamTransit.transitBuffer transit){
        transit.setIdle(true);
        if (transit.isDataTransit()) {
            mFreeDataTransitCount++;
            // With 51 idle entries in a data pool of 60, freePartialBufferPool removes all 51,
            // leaving the idle count at 0.
            if(transitDataBuffers.size() > MAX_DATA_POOL_SIZE && mFreeDataTransitCount>MAX_DATA_POOL_SIZE){
                mFreeDataTransitCount-=freePartialBufferPool(transitDataBuffers,MAX_DATA_POOL_SIZE);
            }
            return mFreeDataTransitCount;
        } else {
            mFreeCommandTransitCount++;
            if(transitCmdBuffers.size() > MAX_CMD_POOL_SIZE && mFreeCommandTransitCount>MAX_CMD_POOL_SIZE){
                mFreeCommandTransitCount-=freePartialBufferPool(transitCmdBuffers,MAX_CMD_POOL_SIZE);
            }
            return mFreeCommandTransitCount;
        }
    }
    
    public synchronized void onLowMemory() {
        ArrayList<BtStreamTransit.transitBuffer> tmpArray = new ArrayList<BtStreamTransit.transitBuffer>();
        // Every idle data entry is dropped.
        for (BtStreamTransit.transitBuffer transit : transitDataBuffers){
            if (transit.isIdle()) tmpArray.add(transit);
        }
        
        mFreeDataTransitCount -= tmpArray.size();
        for (BtStreamTransit.transitBuffer transit : tmpArray){
            transitDataBuffers.remove(transit);
            transit.clearBuffer();
        }

        if (DEBUG) Log.w(TAG, "onLowMemory released data transits "+tmpArray.size());
        tmpArray.clear();
        
        int transitCmdCount = transitCmdBuffers.size();
        int transitCount = 0;
        for (BtStreamTransit.transitBuffer transit : transitCmdBuffers){
            if (transit.isIdle()) {
                transitCount++;
                tmpArray.add(transit);
                // Idle command entries are removed until the removed count reaches half the pool.
                // A pool of 200 with 150 idle loses 100, and one with only 40 idle loses all 40.
                if (transitCount + transitCount >= transitCmdCount) {
                    break;
                }
            }
        }
        
        mFreeCommandTransitCount -= tmpArray.size();
        for (BtStreamTransit.transitBuffer transit : tmpArray){
            transitCmdBuffers.remove(transit);
            transit.clearBuffer();
        }
        if (DEBUG) Log.w(TAG, "onLowMemory released cmd transits "+tmpArray.size());
        tmpArray.clear();
    }
}
