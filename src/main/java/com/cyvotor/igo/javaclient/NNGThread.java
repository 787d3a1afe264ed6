/*
 * Runs one native callback on its own daemon Java thread with a stack size chosen by the caller,
 * and records the Linux thread id so that priorities can be applied through android.os.Process. A
 * priority set before the callback starts is stored and applied when it begins. A static map also
 * holds a frame pointer value saved for each thread, and GetFramePointers reports those values
 * only for threads that are still alive.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * \brief A wrapper around java.lang.Thread that runs a native callback,
 *        with information on the pthread TID.
 */
public final class NNGThread implements Runnable
{
	private static final String logname="NNGThread";

    private int mCallback   = 0;
    private int mTid        = -1;
    private int mPriority   = 0;
    private boolean mRunningCallback=false;
    private long mStackSize = 0;
    private Thread mThread  = null;
    private String mName    = "iGO daemon";

    /**
     * \param stackSize The desired stack size in bytes
     */
    public NNGThread(long stackSize)
    {
        mStackSize = stackSize;
    }

    /**
     * Launch the thread and call some native code
     */
    public synchronized void start(int callback)
    {
        // A thread that has finished may be started again; each start creates a new Thread object.
        if (null != mThread && mThread.isAlive())
        {
            Application.D2(logname,"Error: someone was trying to start a thread that is already running.");
        }

        else
        {
            // Uses the current mName, so a setName call made before start still takes effect.
            mThread = new Thread(null, this, mName, mStackSize);
            mThread.setDaemon(true);

            mCallback = callback;
            mThread.start();
        }
    }

    @Override
    public void run()
    {
        // the tid of this thread, which setThreadPriority changes
        mTid = android.os.Process.myTid();
        // A callback of 0 or -1 counts as no callback, and the thread ends at once.
        if (0 != mCallback && -1 != mCallback) {
        	mRunningCallback =true;
            // Applies the priority stored by any earlier setThreadPriority call, now that mTid is
            // known.
            setThreadPriority(mPriority);
            NNG.callFunctor(mCallback);
            mRunningCallback =false;
        }
    }

    /**
     * The priority is applied only while the callback runs; otherwise it is stored for run to
     * apply. Exceptions are logged, not thrown.
     */
    public void setThreadPriority(int priority)
    {
    	try {
    		mPriority = priority;
    		String message= "setThreadPriority: th="+((mThread==null)?mTid:mThread.getId())+" pri="+priority ;
    		if(mRunningCallback) {
    			Application.D5(logname, message);
    			android.os.Process.setThreadPriority(mTid, priority);
    		}else{
    			Application.D5(logname, message+" delayed");
    		}
    	} catch (Exception e) {
    		Application.D1(logname,"Exception in NNGThread.setThreadPriority: ",e);
    	}
    }

    /**
     * Calling this before start gives a NullPointerException, which the catch logs.
     */
    public void join()
    {
    	try {
    		mThread.join();
    	} catch (Exception e) {
    		Application.D1(logname,"Exception in NNGThread.join: ",e);
    	}
    }

    public void join(long millis)
    {
    	try {
    		mThread.join(millis);
    	} catch (Exception e) {
    		Application.D1(logname,"Exception in NNGThread.join: ",e);
    	}
    }

    public void setName(String name) {
    	// careful! this might be called before mThread was set
    	mName = name;
    	if(mThread!=null)
    		mThread.setName(name); 
    }
    

    public static long getCurrentThreadId()
    {
    	return Thread.currentThread().getId();
    }
    
    
    /**
     * Keyed by Java thread id; entries are never removed, so stale ids are filtered against the
     * live threads.
     */
    static Map<Long, Integer> framePointers = new HashMap<Long, Integer>();
    
    
    public static void SaveFramePointer(int fp)
    {
    	synchronized(framePointers)
    	{    	
    		framePointers.put(getCurrentThreadId(), fp);
    	}
    }


    public static long[] GetFramePointers()
    {
    	synchronized(framePointers)
    	{
    		// Doubles the array until enumerate leaves a slot unused, which proves no live thread
    		// was cut off; with 5 active threads the first try uses 12 slots.
    		int thread_count = Thread.activeCount() + 1;
    		Thread[] threads = null;
    		int enumerated;
    		do
    		{
    			threads = new Thread[thread_count *= 2];
    			enumerated = Thread.enumerate(threads);
    		} while (enumerated >= threads.length);
    		Set<Long> alive_threads = new HashSet<Long>(enumerated);
    		for (int i = enumerated; i-- > 0; )
    		{
    			alive_threads.add(threads[i].getId());
    		}
    		// A flat list of thread id and frame pointer pairs.
    		Vector<Long> ret = new Vector<Long>(enumerated * 2);
    		for (Long threadid : framePointers.keySet())
    		{
    			int fp = framePointers.get(threadid);
    			// Dead threads are logged when their saved value is non-zero and then skipped; a
    			// zero value is never reported.
    			if (!alive_threads.contains(threadid))
    			{
    				if (fp != 0)
    					Application.D2("NNGThread",String.format("Saved fp = 0x%08x  for nonexistent thread %d", fp, threadid));

    			} else if (fp != 0) {

    				ret.add(threadid);
    				ret.add(Long.valueOf(fp));
    				Application.D4("NNGThread",String.format("GetFramePointers: threadid = %d fp = 0x%08x", threadid, fp));
    			}
    		}

    		long[] retarray = new long[ret.size()];
    		for (int i = retarray.length; i-- > 0; )
    			retarray[i] = ret.get(i);

    		return retarray;
    	}
    }
}
