/*
 * Installs a process-wide uncaught-exception handler. It logs the thread label and stack trace,
 * flushes the log, then passes the exception to the default handler that was in place when init
 * ran.
 */
package com.allalin.twixlreader.shared.categories;

import com.allalin.twixlreader.shared.core.TWXLogger;

public class TWXExceptionHandler implements Thread.UncaughtExceptionHandler {

    private String                                  thread;
    private Thread.UncaughtExceptionHandler         uncaughtExceptionHandler;

    //region Public
    /** Should only be called from static init(threadName) */
    private TWXExceptionHandler(String thread) {
        this.thread = thread;
        // The previous default is captured here, so calling init a second time chains onto the
        // first handler and each failure is logged twice.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String exceptionMessage = "Uncaught exception. Thread:  " + this.thread + " (" + thread.getName() + ")";
        TWXLogger.error(exceptionMessage, ex);
        // The flush comes before delegating so the buffered entry reaches the log file even if the
        // previous handler ends the process.
        TWXLogger.flush();
        uncaughtExceptionHandler.uncaughtException(thread, ex);
    }
    //endregion

    //region Convenience Methods
    public static void init(String threadName) {
        Thread.setDefaultUncaughtExceptionHandler(new TWXExceptionHandler(threadName));
    }
    //endregion

}
