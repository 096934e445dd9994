/*
 * Tells whether the current process is the app's main process or one named "background". It does
 * this by finding the process's pid among ActivityManager's running processes and taking the part
 * of the name after the last colon. newInstance supplies the manager and Process.myPid(). The
 * first isMainProcess or isBackgroundProcess call computes the name once and stores it in a static
 * field that every instance then shares.
 */
package com.talsanix.support;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.talsanix.client.PlacerLogger;

import java.util.List;

public final class AndroidProcessInfoProvider
{
    /**
     * Static and volatile so that the double-checked lock in the two is-methods publishes one
     * computed name to all threads and instances. Once set it is never recomputed, even by an
     * instance built with a different pid.
     */
    private static volatile String processName;

    private final ActivityManager activityManager;

    private final int pid;

    public AndroidProcessInfoProvider(ActivityManager activityManager, int pid)
    {
        this.activityManager = activityManager;
        this.pid = pid;
    }

    /**
     * Returns null rather than throwing when the context or the activity service is missing, so
     * callers must check the result.
     */
    public static AndroidProcessInfoProvider newInstance(Context appContext)
    {
        if (appContext == null)
        {
            PlacerLogger.e("Placer: getAndroidProcessInfoProvider: appContext is null");
            return null;
        }
        ActivityManager activityManager =
            (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
        {
            PlacerLogger.e("AndroidProcessInfoProvider: newInstance: activityManager is null");
            return null;
        }
        int pid = Process.myPid();
        return new AndroidProcessInfoProvider(activityManager, pid);
    }

    /**
     * Returns "main" when the pid is not listed or its name has no colon. Otherwise it returns the
     * text after the last colon, e.g. "app:background" gives "background". The name is worked out
     * again on each call and the cached field is left untouched.
     */
    public String getProcessName()
    {
        String processName = "main";
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
            activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.pid != pid)
            {
                continue;
            }
            String fullName = appProcess.processName;
            if (fullName.contains(":"))
            {
                // Splitting on every colon and taking the last piece means "a:b:c" yields "c".
                String[] split = fullName.split(":");
                processName = split[split.length - 1];
            }
        }
        return processName;
    }

    public boolean isMainProcess()
    {
        // The class lock is taken only while the cache is still empty, so calls after the first
        // read the volatile field without locking.
        if (processName == null)
        {
            synchronized (AndroidProcessInfoProvider.class)
            {
                if (processName == null)
                {
                    processName = getProcessName();
                }
            }
        }
        return (processName.equals("main"));
    }

    public boolean isBackgroundProcess()
    {
        if (processName == null)
        {
            synchronized (AndroidProcessInfoProvider.class)
            {
                if (processName == null)
                {
                    processName = getProcessName();
                }
            }
        }
        return (processName.equals("background"));
    }
}
