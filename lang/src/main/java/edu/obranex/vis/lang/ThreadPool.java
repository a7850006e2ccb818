package edu.obranex.vis.lang;

import java.util.ArrayList;

public class ThreadPool {
    
    private static class ThreadArrayList extends ArrayList {
        
        private ThreadArrayList(ThreadPool threadPool) {
            this.threadPool = threadPool;
        }
        
        /**
         * Finds and removes the entry for the calling thread, matched by thread identity through
         * ThreadElement.equals. Returns null when the caller has no entry in this list.
         */
        public ThreadElement remove() {
            int index = indexOf(threadPool.new ThreadElement(Thread.currentThread()));
            if (index == -1) return null;
            return (ThreadElement)remove(index);
        }
        
        private final ThreadPool threadPool;
        
    }
    
    private class ThreadElement {
        
        public ThreadElement(Thread thread) {
            this._thread = thread;
            this._idle = true;
        }
        
        /**
         * Two elements are equal only when they wrap the same Thread object, so a fresh wrapper
         * can be used as a search key for indexOf.
         */
        public boolean equals(Object obj) {
            if (obj instanceof ThreadElement)
                return ((ThreadElement)obj)._thread == _thread;
            return false;
        }
        
        private Thread _thread;
        private boolean _idle;
        
    }
    
    /**
     * Worker loop. The lock is the pool itself (addJob passes this), so every read or change of
     * the job queue, the lists and nthreads happens under the same monitor that addJob holds.
     */
    private static class PoolThread extends Thread {
        
        public PoolThread(ThreadPool threadPool, Object lock) {
            this.threadPool = threadPool;
            this._lock = lock;
        }
        
        public void run() {
            Runnable r = null;
            ThreadElement self = null;
            while (true) {
                synchronized (_lock) {
                    // With no job pending, the worker moves itself from busy to idle before
                    // waiting. A worker with no entry in the busy list is still in the idle list,
                    // after a timed wait that did not retire it, and waits there again.
                    if (threadPool._pendingJobs.size() == 0) {
                        ThreadElement thread = threadPool._busyThreads.remove();
                        if (thread != null) {
                            thread._idle = true;
                            threadPool._idleThreads.add(thread);
                            self = thread;
                        }
                    } else
                        r = (Runnable)threadPool._pendingJobs.remove(0);
                }
                // The job runs outside the pool lock, so addJob and other workers are not blocked
                // while it executes.
                if (r != null) {
                    r.run();
                    // Cleared so that the next pass, if it finds no job, takes the idle branch.
                    r = null;
                    // only a thread that has been idling may be retired below
                    continue;
                } else
                    try {
                        // The worker waits on its own Thread object. addJob wakes it with notify
                        // on t._thread, which is the same object, after clearing _idle; a worker
                        // that addJob has already taken off the idle list does not wait for that
                        // notify, which may have come before this block.
                        synchronized (this) {
                            // A value of -1 means no idle time was set, so the worker waits until
                            // notified. Otherwise, after maxIdleTime milliseconds without a
                            // notify, it falls through to the retirement check.
                            if (self._idle && threadPool._maxIdleTime == -1)
                                wait();
                            else if (self._idle)
                                wait(threadPool._maxIdleTime);
                        }
                    } catch (InterruptedException e) {
                        // When interrupted while idle, the worker removes its own idle entry and
                        // ends.
                        synchronized (_lock) {
                            threadPool._idleThreads.remove();
                        }
                        return;
                    }
                synchronized (_lock) {
                    // Retirement applies only when the queue is empty, a minimum or an idle time
                    // has been set and more than the minimum (0 if none) are alive. For example,
                    // with a minimum of 2 and 3 threads, one idle thread retires and leaves 2.
                    if (threadPool._pendingJobs.size() == 0 &&
                        (threadPool._minThreads != -1 || threadPool._maxIdleTime != -1) &&
                        threadPool.nthreads > Math.max(threadPool._minThreads, 0)) {
                        threadPool.nthreads--;
                        threadPool._idleThreads.remove();
                        return;
                    }
                }
            }
        }
        
        private final ThreadPool threadPool;
        private Object _lock;
        
    }

/**
 * Creates a new <code>ThreadPool</code> instance with an
 * unlimited amount of threads available.
 */
    public ThreadPool() {
    }
/**
 * Creates a new <code>ThreadPool</code> instance with a maximum
 * number of available threads limited.
 *
 * @param maxThreads
 * @throws IllegalArgumentException if <code>maxThreads</code> is
 *  less than 1.
 */
    public ThreadPool(int maxThreads) throws IllegalArgumentException {
        if (maxThreads < 1)
            throw new IllegalArgumentException(
                "maxThreads must be an integral value greater than 0");
        _maxThreads = maxThreads;
    }
/**
 * Creates a new <code>ThreadPool</code> instance with a maximum
 * number of available threads and a maximum idle time limited.  The
 * idle time is the time that a thread will wait for a job to become
 * available.  If the time is exceeded, the thread stops executing.
 *
 * @param maxThreads
 * @param maxIdleTime The longest duration a thread will wait for a job 
 *  to become available, in milliseconds.
 * @throws IllegalArgumentException if <code>maxThreads</code> is
 *  less than 1 or <code>maxIdleTime</code> is less than 1.
 */
    public ThreadPool(int maxThreads, int maxIdleTime)
        throws IllegalArgumentException {
        
        if (maxThreads < 1)
            throw new IllegalArgumentException(
                "maxThreads must be an integral value greater than 0");
        _maxThreads = maxThreads;
        if (maxIdleTime < 1)
            throw new IllegalArgumentException(
                "maxIdleTime must be an integral value greater than 0");
        _maxIdleTime = maxIdleTime;
    }
/**
 * Creates a new <code>ThreadPool</code> instance with a minimum
 * number of threads, a maximum number of threads available and a
 * maximum idle time limited.  The minimum number of threads are the
 * number of stable threads before a thread dies.  The maximum number
 * of threads available are those that are currently executing a job.
 * The maximum idle time is the time that a thread will wait for a job
 * to become available.  If the time is exceeded, the thread stops
 * executing.
 *
 * @param minThreads The minimum number of threads before a thread is
 * allowed to die.
 * @param maxThreads
 * @param maxIdleTime The longest duration a thread will wait for a job 
 *  to become available, in milliseconds.
 * @throws IllegalArgumentException if <code>maxThreads</code> is
 *  less than 1, <code>minThreads</code> is
 *  less than 0, <code>minThreads</code> is greater than the value of
 *  <code>maxThreads</code>, or <code>maxIdleTime</code> is less than
 *  1.
 */
    public ThreadPool(int minThreads, int maxThreads, int maxIdleTime)
        throws IllegalArgumentException {
        
        if (maxThreads < 1)
            throw new IllegalArgumentException(
                "maxThreads must be an integral value greater than 0");
        _maxThreads = maxThreads;
        if (minThreads < 0)
            throw new IllegalArgumentException(
                "minThreads must be an integral value greater than or equal to 0");
        else if (minThreads > _maxThreads)
            throw new IllegalArgumentException(
                "minThreads cannot be greater than maxThreads");
        _minThreads = minThreads;
        if (maxIdleTime < 1)
            throw new IllegalArgumentException(
                "maxIdleTime must be an integral value greater than 0");
        _maxIdleTime = maxIdleTime;
    }
/**
 * Sets the maximum number of available threads limited.
 *
 * @param maxThreads
 * @throws IllegalArgumentException if <code>maxThreads</code> is
 *  less than 1.
 */
    public void setMaxThreads(int maxThreads) throws IllegalArgumentException {
        if (maxThreads < 1)
            throw new IllegalArgumentException(
                "maxThreads must be an integral value greater than 0");
        _maxThreads = maxThreads;
    }
/**
 * Sets the minimum number of threads.
 *
 * @param minThreads
 * @throws IllegalArgumentException if <code>minThreads</code> is
 *  less than 0.
 */
    public void setMinThreads(int minThreads) throws IllegalArgumentException {
        if (minThreads < 0)
            throw new IllegalArgumentException(
                "minThreads must be an integral value greater than or equal to 0");
        _minThreads = minThreads;
    }
/**
 * Sets the maximum time that a thread will wait for a job
 *  to become available.
 *
 * @param maxIdleTime The longest duration a thread will wait for a job 
 *  to become available, in milliseconds.
 * @throws IllegalArgumentException if <code>maxIdleTime</code> is less
 *  than 1.
 */
    public void setMaxIdleTime(int maxIdleTime)
        throws IllegalArgumentException {
        
        if (maxIdleTime < 1)
            throw new IllegalArgumentException(
                "maxIdleTime must be an integral value greater than 0");
        _maxIdleTime = maxIdleTime;
    }
/**
 * Adds a job for execution.  If a thread is idling, it is assigned
 * the specified job.  Otherwise, if the maximum number of busy
 * threads has not been reached, a new thread is created and is
 * assigned the specified job.  Otherwise, the job will wait in the
 * job queue for a thread to execute it.
 * This method does not return until it has scheduled the specified
 * job.
 *
 * @param r A <code>Runnable</code> instance representing the job to
 * execute by a thread.
 */
    public synchronized void addJob(Runnable r) {
        // The job is queued before any thread is started or woken. Because this method holds the
        // pool lock, a new or woken worker can only look at the queue after the job is in it.
        _pendingJobs.add(r);
        if (_idleThreads.size() == 0) {
            // A value of -1 means no limit. At the limit, the job stays queued until a busy worker
            // finishes and takes it.
            if (_maxThreads != -1 && nthreads >= _maxThreads)
                return;
            nthreads++;
            // The new worker may start before it is added to the busy list. It blocks on the pool
            // lock, which is held here, until this method returns.
            ThreadElement t = new ThreadElement(new PoolThread(this, this));
            t._idle = false;
            t._thread.start();
            _busyThreads.add(t);
        } else {
            // The idle entry is moved to the busy list before the notify, so the woken worker
            // finds its own busy entry when it removes itself later.
            ThreadElement t = (ThreadElement)_idleThreads.remove(0);
            t._idle = false;
            _busyThreads.add(t);
            synchronized (t._thread) {
                t._thread.notify();
            }
        }
    }
    
    /**
     * A value of -1 in these three fields means not set or unlimited.
     */
    private int _maxThreads = -1;
    private int _minThreads = -1;
    private int _maxIdleTime = -1;
    private ArrayList _pendingJobs = new ArrayList();
    /**
     * Counts live workers. It is increased in addJob and decreased only on idle retirement, always
     * under the pool lock.
     */
    private int nthreads = 0;
    private ThreadArrayList _idleThreads = new ThreadArrayList(this);
    private ThreadArrayList _busyThreads = new ThreadArrayList(this);
    private boolean _debug = false;
    
}
