package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles activity transitions with the Play services ActivityRecognitionClient. The
 * transitions are delivered to PlacerReceiver.
 */
public class GmsActivityTransitionHelper {

    /** The activities whose ENTER and EXIT transitions are requested. */
    private static final int[] MONITORED_ACTIVITIES = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.RUNNING, DetectedActivity.STILL, DetectedActivity.WALKING};

    private static GmsActivityTransitionHelper instance = null;
    private Context context;
    private ActivityRecognitionClient activityRecognitionClient;

    private GmsActivityTransitionHelper(Context context) {
        this.context = context.getApplicationContext();
        activityRecognitionClient = ActivityRecognition.getClient(this.context);
    }

    /**
     * Lazily created singleton; the context of the first call is kept. Callers check Play services
     * before asking for it.
     */
    public static synchronized GmsActivityTransitionHelper getInstance(Context context) {
        if (instance == null)
            instance = new GmsActivityTransitionHelper(context);

        return instance;
    }

    /**
     * Compares the client library's compile-time version code with the version activity
     * transitions need.
     */
    public static boolean isGmsUpToDate() {
        int gmsVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        if (gmsVersion < PlacerConstants.PLAY_SERVICES_VERSION_CODE_12_0_0) {
            PlacerLogger.e(PlacerLogger.TAG, PlacerConstants.MESSAGE_FOR_DEVELOPER_OUTDATED_ACTIVITY_TRANSITION_GMS_VERSION);
            return false;
        }
        return true;
    }

    /**
     * Only ENTER and EXIT have names; any other value comes back as its decimal number.
     */
    public static String transitionName(int transitionType) {
        switch (transitionType) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                return "ENTER";
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                return "EXIT";
            default:
                return "" + transitionType;
        }
    }

    /**
     * Names the monitored activities; any other value comes back as its decimal number.
     */
    public static String activityTypeName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.WALKING:
                return "WALKING";
            default:
                return "" + activityType;
        }
    }

    /**
     * Every call builds an equal PendingIntent, so removal finds the registration.
     */
    private PendingIntent getActivityTransitionPendingIntent() {
        Intent intent = new Intent(PlacerConstants.INTENT_ACTION_ACTIVITY_RECOGNITION_CLIENT);
        intent.setClassName(context, PlacerReceiver.class.getName());
        return PendingIntent.getBroadcast(context, PlacerConstants.REQUEST_CODE_ACTIVITY_RECOGNITION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Requesting ENTER and EXIT transitions of the monitored activities.
     */
    public void requestActivityUpdates() {
        PlacerLogger.d("GmsActivityTransitionHelper: requestActivityUpdates");

        List<ActivityTransition> transitions = new ArrayList<>();
        for (int activity : MONITORED_ACTIVITIES) {
            transitions.add(new ActivityTransition.Builder().setActivityType(activity)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
            transitions.add(new ActivityTransition.Builder().setActivityType(activity)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        }

        Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(
                new ActivityTransitionRequest(transitions), getActivityTransitionPendingIntent());

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("GmsActivityTransitionHelper: requestActivityUpdates: onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("GmsActivityTransitionHelper: requestActivityUpdates: onFailure", e);
            }
        });
    }

    /**
     * Removes the activity transition updates and cancels the pendingIntent on success.
     */
    public void unregisterActivityUpdates() {
        PlacerLogger.d("GmsActivityTransitionHelper: unregisterActivityUpdates");

        final PendingIntent pendingIntent = getActivityTransitionPendingIntent();
        Task<Void> task = activityRecognitionClient.removeActivityTransitionUpdates(pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                PlacerLogger.d("GmsActivityTransitionHelper: unregisterActivityUpdates: onSuccess");
                pendingIntent.cancel();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                PlacerLogger.e("GmsActivityTransitionHelper: unregisterActivityUpdates: onFailure", e);
            }
        });
    }
}
