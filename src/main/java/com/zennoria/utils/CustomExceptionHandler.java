/*
 * Crash handler that records whichever uncaught-exception handler was the default when it was
 * built. On a crash it renders the full stack trace to a string, sends it to the server on a
 * background thread, and then passes the exception on to that earlier handler.
 */
package com.zennoria.utils;

import com.zennoria._external.api.ai_server.Server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        // Captured at construction, so this object must be built before it is installed as the
        // default handler. Otherwise it would capture itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        final StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the trace and its cause chain into the StringWriter, giving one
        // text block to upload.
        e.printStackTrace(pw);
        String stacktrace = sw.toString();
        pw.close();

        // Report the crash off the crashing thread, then hand over to the previous handler
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            Server.get().sendSaveCrashErrorPacket(stacktrace);
            defaultUEH.uncaughtException(t, e);
        });
    }
}
