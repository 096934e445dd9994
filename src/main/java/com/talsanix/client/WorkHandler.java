/*
 * Lazily creates one background HandlerThread with a Handler bound to its looper, so posted
 * Runnables run one at a time, in order, off the calling thread; this class starts the thread and
 * never stops it.
 */
package com.talsanix.client;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkHandler {
    private static volatile WorkHandler instance;

    private HandlerThread workThread;
    private Handler handler;

    private WorkHandler() {
        workThread = new HandlerThread("placer-work-handler", 0);
        workThread.start();
        handler = new Handler(workThread.getLooper());
    }

    public static WorkHandler getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (WorkHandler.class) {
            if (instance == null) {
                instance = new WorkHandler();
            }
        }

        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable r) {
        handler.post(r);
    }
}
