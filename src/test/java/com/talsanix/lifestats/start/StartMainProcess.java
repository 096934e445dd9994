/*
 * Runs the app's main process for the start script. It starts the process through StartHost, then
 * launches the app twice and follows each activity that is started, applying the taps and saving a
 * PNG of every screen. Afterwards it hands two things to the :background runner under
 * StartHost.OUT: the scheduled alarms as intent URIs in alarms.txt, and a copy of the app's data
 * directory. The background runner can read them only after this run has written them.
 */
package com.talsanix.lifestats.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.SdkStateDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The start command's main process (run by the start script, not by mvn test): the launcher opens
 * the app twice, the user taps through the tutorial as the start.taps property lists (back, next,
 * prev), and the SDK activates from placer.properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.talsanix", "io.placer"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainProcess {
    // Set once in run, before follow or show reads it.
    private Application app;
    // Counter for the screenshot names; it increases across both launches, so file names do not
    // collide.
    private int screens;

    @Test
    public void run() throws Exception {
        app = StartHost.startProcess(StartHost.PACKAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(StartHost.PACKAGE);
        System.out.println("== first launch");
        // The taps default to back,next,next when the start.taps property is unset; the iterator
        // is shared by every activity that this launch leads to.
        follow(launcher, Arrays.asList(System.getProperty("start.taps", "back,next,next").split(",")).iterator());
        System.out.println("== second launch");
        // The second launch gets no taps, so each activity it reaches is only started and shown.
        follow(launcher, Collections.emptyIterator());

        // The app's threads must settle before the state is read, so that work posted during the
        // launches has run.
        StartHost.settle();
        SdkState state = new SdkStateDao(app, SdkProcess.MAIN).getState();
        System.out.println("== SDK: MAIN state " + state);
        // AlarmManager is the system's: the alarms set here are handed over to the background process
        try (PrintWriter alarms = new PrintWriter(new File(StartHost.OUT, "alarms.txt"))) {
            // Each scheduled alarm's PendingIntent is saved as a URI, one per line, which the
            // background runner parses with URI_INTENT_SCHEME.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
                    .getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                System.out.println("alarm scheduled: " + intent.getAction() + " " + intent.getExtras());
                alarms.println(intent.toUri(Intent.URI_INTENT_SCHEME));
            }
        }
        File data = new File(StartHost.OUT, "data");
        // The data directory is copied after settling, so the preferences and databases written by
        // the SDK are included.
        StartHost.copyTree(app.getDataDir().toPath(), data.toPath());
        System.out.println("app data handed over in " + data);
    }

    /**
     * Starts the activity the intent names as Android would, taps while it is on screen, and
     * follows each activity it starts.
     */
    private void follow(Intent intent, Iterator<String> taps) throws Exception {
        // Ends when the last activity started nothing, i.e. getNextStartedActivity returned null.
        while (intent != null) {
            // setup drives the activity through create, start and resume, then makes it visible,
            // as a launch would.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            show(activity, "started");
            // Tapping stops once the activity finishes; taps left over go to the activity it
            // started next.
            while (!activity.isFinishing() && taps.hasNext()) {
                String tap = taps.next();
                if (tap.equals("back")) {
                    activity.onBackPressed();
                } else {
                    // A tap name other than back is looked up as a view id with a tutorial_
                    // prefix; for example next becomes tutorial_next.
                    activity.findViewById(activity.getResources().getIdentifier("tutorial_" + tap, "id",
                            StartHost.PACKAGE)).performClick();
                }
                show(activity, "tap " + tap);
            }
            // Takes the next intent started from the application, which is how an activity hands
            // over to the next one.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Prints the texts on the activity's screen and saves the screen as a PNG.
     */
    private void show(Activity activity, String event) throws Exception {
        // Runs pending main-looper work first, so the screen reflects the tap or start before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        // A finishing activity is reported without capturing its screen.
        if (activity.isFinishing()) {
            System.out.println(event + ": " + name + " finishes");
            return;
        }
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        // ++screens numbers the files in order, with two digits, e.g. 03-OnboardingActivity.png.
        File png = new File(StartHost.OUT, String.format("%02d-%s.png", ++screens, name));
        // The bitmap is the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(event + ": " + name + " shows " + texts + " (" + png + ")");
    }

    // Depth-first walk in child order that collects each visible TextView's text; a view that
    // isn't VISIBLE is skipped along with its whole subtree.
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
