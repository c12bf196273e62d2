/*
 * Creates threads for executors with a configured name, priority and daemon flag. Every thread
 * gets a handler that first forwards uncaught exceptions to the optional supplied handler and then
 * logs the thread's name.
 */
package net.caldetra.mea.util;

import android.support.annotation.NonNull;

public class ThreadFactory implements java.util.concurrent.ThreadFactory {
    private static final String TAG = ThreadFactory.class.getSimpleName();

    private String threadName;
    private int threadPrio = Thread.NORM_PRIORITY;
    private boolean isDaemon = false;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;


    public ThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    public ThreadFactory(String threadName, int prio) {
        this.threadName = threadName;
        this.threadPrio = prio;
    }

    public ThreadFactory(String threadName, int prio, boolean isDaemon) {
        this.threadName = threadName;
        this.threadPrio = prio;
        this.isDaemon = isDaemon;
    }

    public ThreadFactory(String threadName, int prio, boolean isDaemon,
                         Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.threadName = threadName;
        this.threadPrio = prio;
        this.isDaemon = isDaemon;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    public Thread newThread(@NonNull Runnable r) {
        Thread thread = new Thread(r);

        // A null or empty name leaves the Thread's default name. Otherwise every thread from one
        // factory shares the same name.
        if(threadName != null && !threadName.isEmpty()) {
            thread.setName(threadName);
        }
        // Thread.setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
        // MAX_PRIORITY.
        thread.setPriority(threadPrio);

        thread.setDaemon(isDaemon);

        // A wrapper is always installed, so logging happens even without a supplied handler; only
        // the Log.b call is written out.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (uncaughtExceptionHandler != null) {
                    uncaughtExceptionHandler.uncaughtException(thread, ex);
                }
                Log.b(TAG, "uncaughtException " + thread.getName());
                Log.e(TAG, "uncaughtException " + thread.getName());
            }
        });

        return thread;
    }
}
