package com.talsanix.lifestats.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.talsanix.client.PlacerReceiver;
import com.talsanix.client.WorkHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

/**
 * The host's part of the start command that both process runners share: what Android does when it
 * starts a process of the app, and the files the two processes share on a device.
 */
final class StartHost {
    static final File OUT = new File("target/start");
    static final String PACKAGE = "com.talsanix.lifestats";

    private StartHost() {
    }

    /**
     * Starts this JVM as the app's process of that name: the name ActivityManager lists for this
     * pid, the user's permission grants and SIM, the app's data as the other process left it, then
     * the init providers the manifest puts in this process, created as at process start.
     */
    static Application startProcess(String processName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One device clock: the classes under com.talsanix (the runners too) are instrumented, so
        // System.currentTimeMillis is SystemClock's, set to the real time here and moved on as the
        // runner lets time pass.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        OUT.mkdirs();
        // logcat and the process's stderr go to its log file
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, processName + ".log")), true);
        System.setErr(ShadowLog.stream);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
        // granted at install, and the runtime ones (location, activity) as the user grants them
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(PACKAGE, PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        copyTree(new File(OUT, "data").toPath(), app.getDataDir().toPath());
        System.out.println("== process " + processName + " (log: " + OUT + "/" + processName + ".log)");
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS).providers) {
            if (processName.equals(provider.processName)) {
                System.out.println("init provider created: " + provider.name);
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                        .create(provider);
            }
        }
        return app;
    }

    /**
     * Lets the app's threads run (the main looper, the SDK's WorkHandler and the receiver's
     * executor) until they have had nothing to do for two seconds of real time.
     */
    static void settle() throws Exception {
        Looper work = WorkHandler.getInstance().getHandler().getLooper();
        int quiet = 0;
        while (quiet < 20) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || !shadowOf(work).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(work).idle();
            FutureTask<Void> receiverWork = new FutureTask<>(() -> { }, null);
            PlacerReceiver.postWorkToExecutorByRunnable(receiverWork);
            receiverWork.get();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /**
     * Copies the app's data directory (shared_prefs, databases, files) from one process's place to
     * the other's.
     */
    static void copyTree(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
