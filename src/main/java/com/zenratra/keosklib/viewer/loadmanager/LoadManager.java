/*
 * Runs WorkerCallable jobs on a pool of background threads and hands each result back through a
 * Handler. executeLoadWorker wraps a worker in a LoadManagerTask. In the priority queue, that
 * task's compareTo orders waiting tasks by priority level and then by creation sequence. When the
 * task finishes, done() posts doOnMainThread with the result unless the task was cancelled. The
 * executor is created in the constructor, discarded by stopAllTasks, and rebuilt of the same kind
 * on the next executeLoadWorker.
 */
package com.zenratra.keosklib.viewer.loadmanager;

import android.os.Handler;
import android.os.Process;

import com.zenratra.keosklib.util.Log;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages execution of WorkerCallables. For each task that is not cancelled, the worker's
 * doOnMainThread callback is executed on the main thread.
 * <p>
 * By default it uses a priority ThreadPoolExecutor with a core pool size of CORE_POOL_SIZE
 * and a maximum pool size of MAXIMUM_POOL_SIZE, whose idle threads time out after
 * KEEP_ALIVE seconds. Alternatively a fixed thread pool can be used.
 * <p>
 * In the priority executor, queued tasks with a higher priority level are executed before tasks
 * with a lower one. If tasks have the same priority they are executed in the order in which
 * they were added.
 */
public class LoadManager {

    /**
     * FutureTask wrapper that carries the worker's priority and creation order into the queue. As
     * an inner class it reads the enclosing manager's mSequence counter and mHandler.
     */
    public class LoadManagerTask extends FutureTask<Object> implements Comparable<LoadManagerTask> {

        private final String LOG_TAG = LoadManagerTask.class.getSimpleName();

        private final WorkerCallable mWorker;

        /**
         * Creation order taken from the manager's shared counter; it breaks ties between equal
         * priority levels so that the earlier task runs first.
         */
        private final long mSequenceNumber;


        public LoadManagerTask(WorkerCallable callable) {
            super(callable);
            this.mWorker = callable;
            mSequenceNumber = mSequence.getAndIncrement();
        }

        public WorkerCallable getWorker() {
            return mWorker;
        }

        /**
         * FutureTask calls this once the task finishes normally, with an exception, or by
         * cancellation. On an interrupt or an execution failure the result stays null and
         * doOnMainThread is still posted with null. Only a cancelled task skips the callback.
         */
        @Override
        protected void done() {
            Object result = null;
            try {
                if (!isCancelled()) {
                    result = get();
                }
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, String.format(Locale.US, "worker with prio %s interrupted: %s",
                                mWorker.getPriority(), e.getLocalizedMessage()));
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                e.printStackTrace();
            }
            if (!isCancelled()) {
                final Object resultFinal = result;
                // The Handler was created on the thread that constructed this LoadManager, so
                // doOnMainThread runs on that thread's looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWorker.doOnMainThread(resultFinal);
                    }
                });
            }


        }


        /**
         * A PriorityBlockingQueue takes the smallest element first, so a higher level returns -1
         * to move ahead. Example: UNLOAD (level 2) compared with LOAD (level 1) gives -1, so
         * UNLOAD is dequeued first. Two LOAD tasks with sequence numbers 4 and 7 give 1 for the
         * task with 7, so task 4 runs first.
         */
        @Override
        public int compareTo(LoadManagerTask other) {
            int res = -1;
            if (getWorker().getPriority().getLevel() < other.getWorker().getPriority().getLevel())
                res = 1;
            else if (getWorker().getPriority().getLevel() > other.getWorker().getPriority().getLevel())
                res = -1;
            else if (this == other)
                res = 0;
            else if (mSequenceNumber >= other.mSequenceNumber)
                res = 1;
            return res;
        }
    }

    /**
     * Names pool threads with a running count that starts at 1, e.g. "LoadManager Thread #1".
     */
    private final ThreadFactory mThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "LoadManager Thread #"
                + mCount.getAndIncrement());
        }
    };

    private static final int CORE_POOL_SIZE = 5;

    private static final int MAXIMUM_POOL_SIZE = 20;

    private static final long KEEP_ALIVE = 1;

    /**
     * Initial capacity of the priority queue; a PriorityBlockingQueue grows past it as needed.
     */
    private static final int QUEUE_SIZE = 30;

    // shared counter that records the order in which tasks were created
    private final AtomicLong mSequence = new AtomicLong(0);

    /**
     * Bound to the looper of the thread that runs the constructor; the no-argument Handler
     * constructor throws on a thread without a looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Remembered so that createExecutor can rebuild the same kind of pool after stopAllTasks.
     */
    private ExecutorType mExecutorType;

    private enum ExecutorType { BOUNDED, FIXED }

    private BlockingQueue<Runnable> mWorkerRunnableQueue = null;

    private ThreadPoolExecutor mExecutor = null;

    /**
     * Thread count reused when a fixed pool is rebuilt.
     */
    private int mNumOfFixedThreads = 1;


    public LoadManager() {
        createBoundedExecutor();
    }

    public LoadManager(int numberOfThreads) {
        mNumOfFixedThreads = numberOfThreads;
        createFixedExecutor(numberOfThreads);
    }

    public abstract static class WorkerCallable implements Callable<Object> {

        private final Priority mPriority;

        public WorkerCallable(Priority priority) {
            mPriority = priority;
        }

        public Priority getPriority() {
            return mPriority;
        }

        public abstract Object doInBackground();

        /**
         * The level decides queue order: PRELOAD, LOAD and RENDER share level 1 and run in
         * creation order, while UNLOAD at level 2 goes ahead of all of them.
         */
        public enum Priority {
            PRELOAD(1),
            LOAD(1),
            RENDER(1),
            UNLOAD(2);

            private int mLevel;

            Priority(int level) {
                mLevel = level;
            }

            public int getLevel() {
                return mLevel;
            }
        }

        public abstract void doOnMainThread(Object result);

        /**
         * Sets the pool thread's Linux nice value before doing the work: 0 for PRELOAD, 10 for
         * LOAD, 19 for RENDER and UNLOAD. A larger value means a lower scheduling priority. The
         * setting stays on the reused pool thread until the next task sets its own.
         */
        @Override
        public Object call() throws Exception {
            switch (mPriority) {
                case PRELOAD:
                    Process.setThreadPriority(0);
                    break;
                case LOAD:
                    Process.setThreadPriority(10);
                    break;
                case RENDER:
                    Process.setThreadPriority(19);
                    break;
                case UNLOAD:
                    Process.setThreadPriority(19);
            }
            return doInBackground();
        }
    }

    /**
     * Rebuilds the executor if stopAllTasks discarded it. The returned task is the handle to pass
     * to removeLoadWorker.
     */
    public LoadManagerTask executeLoadWorker(WorkerCallable worker) {
        if (mExecutor == null)
            createExecutor();
        final LoadManagerTask mLoadManagerTask = new LoadManagerTask(worker);
        mExecutor.execute(mLoadManagerTask);
        return mLoadManagerTask;
    }

    /**
     * cancel(true) interrupts the worker if it is already running and marks the task cancelled, so
     * done() posts no callback. remove then drops the task from the queue if it had not started.
     */
    public void removeLoadWorker(LoadManagerTask loadManagerTask) {
        if (mExecutor != null) {
            loadManagerTask.cancel(true);
            mExecutor.remove(loadManagerTask);
        }
    }

    /**
     * shutdownNow interrupts running workers. Clearing the field makes the next executeLoadWorker
     * build a fresh pool of the remembered type.
     */
    public void stopAllTasks() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    private void createBoundedExecutor() {
        mWorkerRunnableQueue = new PriorityBlockingQueue<>(QUEUE_SIZE);
        mExecutorType = ExecutorType.BOUNDED;
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, mWorkerRunnableQueue, mThreadFactory);
    }

    private void createFixedExecutor(int numOfThreads) {
        mWorkerRunnableQueue = new PriorityBlockingQueue<>(QUEUE_SIZE);
        mExecutorType = ExecutorType.FIXED;
        mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numOfThreads, mThreadFactory);
    }

    private void createExecutor() {
        switch (mExecutorType) {
            case BOUNDED:
                createBoundedExecutor();
                break;
            case FIXED:
                createFixedExecutor(mNumOfFixedThreads);
                break;
        }
    }

}
