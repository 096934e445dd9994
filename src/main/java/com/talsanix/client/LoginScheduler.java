/*
 * Drives this device's user account against the server: registerUserAtServer creates a user when
 * no device ID is stored, and otherwise checks the access token's age and either logs in again or
 * schedules renewal. A successful create stores the private key and then logs in, or goes straight
 * to onLoginResponse when the create reply already carries a token. login posts the app key,
 * device ID and private key; on success onLoginResponse stores the token, marks the user logged in
 * and schedules the next renewal. Failures loop back through recreateUser, which clears the device
 * ID and sends the register intent again, at once or through a single timer wakeup. The static
 * creatingUser flag, read and written under the class lock, keeps login from starting a second
 * create while one is in flight.
 */
package com.talsanix.client;

import static com.talsanix.core.SdkProcess.PLACER;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talsanix.client.comm.BackgroundCallbacks;
import com.talsanix.client.comm.CreateUserRequest;
import com.talsanix.client.comm.CreateUserResponse;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.LoginRequest;
import com.talsanix.client.comm.LoginResponse;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.dao.AppKeyDao;
import com.talsanix.core.dao.DeviceIdDao;
import com.talsanix.core.dao.SdkStateDao;
import com.talsanix.monitor.LocationStatusMonitor;
import com.talsanix.monitor.TimerMonitor;

import org.json.JSONObject;

public class LoginScheduler {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built object published
     * by another thread.
     */
    private static volatile LoginScheduler instance;
    /**
     * Guarded by the class monitor through the static synchronized accessors. It is set true just
     * before a create-user request is queued, and set back to false in both request callbacks and
     * when the app key turns out to be blank.
     */
    private static boolean creatingUser = false;

    /**
     * Holds the application context rather than the caller's, so this long-lived singleton does
     * not keep a shorter-lived context alive.
     */
    private Context context;

    private LoginScheduler(Context inContext) {
        // The guard only fires if construction happens while an instance already exists;
        // getInstance only calls the constructor while instance is still null.
        if (instance != null) {
            throw new RuntimeException("UserManager: Use getInstance() method to get the single instance of this class.");
        }
        context = inContext.getApplicationContext();
        // Endpoints are set up here and again before each request in login and
        // registerUserAtServer.
        Endpoints.Init(inContext);
    }

    /**
     * The context from the first call builds the singleton; later calls ignore their argument and
     * return the same object.
     */
    public static LoginScheduler getInstance(Context inContext) {
        if (instance == null) {
            synchronized (LoginScheduler.class) {
                if (instance == null) {
                    instance = new LoginScheduler(inContext);
                }
            }
        }
        return instance;
    }

    /**
     * Writes the failure detail between two banner lines in the error log under the shared tag;
     * only the create-user error path calls it.
     */
    private void logRegistrationFailure(String details) {
        PlacerLogger.e(PlacerLogger.TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        PlacerLogger.e(PlacerLogger.TAG, "~~~~ Failed registering a new user at server: ");
        PlacerLogger.e(PlacerLogger.TAG,"~~~~ " + details);
        PlacerLogger.e(PlacerLogger.TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * mutex protected
     * @return true if creating a user
     */
    public static synchronized boolean isCreatingUser() {
        return creatingUser;
    }

    /**
     * Marks the user as logged out and hands a login intent to the engine.
     * @param context The app's context
     */
    public static void loginNow(Context context) {
        PlacerLogger.d("UserManager: loginNow");
        // The flag is cleared before the intent is handled, so the user reads as logged out until
        // a later onLoginResponse sets it true again; with no engine the flag still changes but no
        // login runs.
        PersistentData.putPref(context, "is_logged_in", false);
        Intent loginIntent = new Intent("com.talsanix.action.LOGIN");
        PlacerEngine placerEngine = PlacerEngine.getExistingInstance(context);
        if (placerEngine != null) {
            placerEngine.handleIntent(loginIntent);
        }else {
            PlacerLogger.e("UserManager: loginNow: PlacerEngine is null");
        }

    }

    /**
     * Marks the user as logged out and schedules an immediate login renewal.
     * @param context The app's context
     */
    public static void scheduleLogin(Context context) {
        PlacerLogger.d("UserManager: scheduleLogin");
        PersistentData.putPref(context, "is_logged_in", false);
        // A delay of 0 asks for renewal right away, unlike onLoginResponse, which passes the full
        // token age.
        SmartTimer.getInstance(context).scheduleLoginRenewal(0L);
    }

    /**
     * mutex protected
     * @param createUser new value of creatingUser
     */
    public static synchronized void setCreatingUser(boolean createUser) {
        creatingUser = createUser;
    }

    public void onCreateUserResponse(CreateUserResponse response) {
        // With no key nothing is stored and no login is attempted, so recovery depends on a later
        // register call reaching the create branch again.
        if(TextUtils.isEmpty(response.getPrivateKey())) {
            PlacerLogger.e("UserManager: onResponse: Create user returned an empty key");
            // Clear saved (existing) device ID, to enable next call to
            // registerUserAtServer to succeed and create the user for us
            DeviceIdDao deviceIdDao = new DeviceIdDao(context, PLACER);
            deviceIdDao.clearDeviceId();
        } else {
            // The key must be stored before login runs, because login reads it back from
            // PersistentData and, finding none, would start another create.
            PersistentData.setPrivateKey(context, response.getPrivateKey());

            // Upon successfully finishing creating a new user,
            // if a token was already generated - just pass it to the
            // LoginResponse obj, Otherwise do a new login request.
            if(TextUtils.isEmpty(response.getAccessToken())){
                login(false);
            } else {
                // Wrapping the token in a LoginResponse reuses the normal login success path, so
                // first-run setup and renewal scheduling happen the same way as after a real
                // login.
                onLoginResponse(new LoginResponse(response.getAccessToken()), false);
            }
        }
    }

    public void onLoginResponse(LoginResponse response, boolean sendMonitorsAfter) {
        // Result of login request - may be generated after creating user
        PlacerLogger.d("UserManager: onResponse(login) sendMonitors=" + sendMonitorsAfter);
        // An empty token only skips storing it; the method still marks the user logged in and
        // schedules renewal.
        if (!TextUtils.isEmpty(response.getAccessToken())) {
            PersistentData.setAccessToken(context, response.getAccessToken());
        } else {
            PlacerLogger.e("UserManager: onResponse(login): accessToken is empty - " + response.getAccessToken());
        }

        // setFirstRun(false) is reached only if nothing before it in the try block throws, so a
        // failure leaves the flag set and this setup runs again on the next login.
        boolean isFirstRun = PersistentData.isFirstRun(context);
        PlacerLogger.d("UserManager: onResponse(login): isFirstRun - " + isFirstRun);

        PlacerEngine placerEngine = PlacerEngine.getExistingInstance(context);
        if (isFirstRun) {
            try {
                // The same empty intent goes with both monitor events; when no engine exists those
                // events are skipped, but the wakeup is still requested.
                Intent intent = new Intent();
                if (placerEngine != null) {
                    placerEngine.handleMonitorEvent(intent, new TimerMonitor());
                    placerEngine.handleMonitorEvent(intent, new LocationStatusMonitor());
                }
                // A last argument of 0 asks for one wakeup with no repeat, as in recreateUser.
                SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.TIMER_TRIGGER",
                        PlacerConstants.TIME_MILLIS_WAKE_UP_AFTER_CREATE_USER,
                        0L
                );

                PersistentData.setFirstRun(context, false);
            } catch (Exception ex) {
                PlacerLogger.e("UserManager: onResponse(LoginResponse): exception - " + ex.getMessage());
            }
        }

        // The report is sent only when the caller asked for it; every call from the create and
        // register paths passes false.
        if (sendMonitorsAfter && placerEngine != null){
            placerEngine.handleIntent(new Intent("com.talsanix.action.MONITOR_REPORT"));
        }

        // If user logged in, it's on
        PersistentData.putPref(context,"is_logged_in", true);

        // Register for updates
        PlacerReceiver.registerForUpdates(context);

        // Request locations after a successful login, when configured
        if (PlacerConfiguration.getInstance().isGeoData()) {
            PlacerReceiver.requestLocations(context);
        }

        // Schedule login renewal
        SmartTimer.getInstance(context).scheduleLoginRenewal(PlacerConstants.TIME_MILLIS_MAX_ACCESS_TOKEN_AGE);
    }

    public void login(boolean andSendMonitorsAfter) {
        PlacerLogger.d("UserManager: login: sendMonitorsAfter - " + andSendMonitorsAfter);
        String privateKey = PersistentData.getPrivateKey(context);
        // Without a stored private key the device cannot authenticate, so the else branch below
        // turns the login into a user create.
        if(!TextUtils.isEmpty(privateKey)) {
            // Recorded before the app key and device ID checks, so the timestamp marks an attempt
            // even when those checks stop it or the request later fails.
            PersistentData.putPref(context, "last_login_attempt_ts", System.currentTimeMillis());
            Endpoints.Init(context);
            String appKey = new AppKeyDao(context, PLACER).getAppKey();
            // A blank app key or device ID only logs an error: no request is sent, and no retry or
            // renewal is scheduled from here.
            if (StringUtils.isBlank(appKey)){
                PlacerLogger.e("UserManager: login: appKey is null");
            } else {

                DeviceIdDao deviceIdDao = new DeviceIdDao(context, PLACER);
                String deviceId = deviceIdDao.getDeviceId();
                if (StringUtils.isBlank(deviceId)){
                    PlacerLogger.e("UserManager: login: deviceId is null");
                } else {

                    LoginRequest loginRequest = new LoginRequest(appKey, deviceId, PersistentData.getPrivateKey(context));

                    // The request is posted asynchronously, and the callbacks run later. Both
                    // first check that the SDK state is still ACTIVE, so a deactivation that
                    // happened in the meantime stops any further work.
                    NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.POST, Endpoints.USER_LOGIN, loginRequest.toJSON(),
                            new BackgroundCallbacks() {

                                @Override
                                public void onError(VolleyError error) {
                                    // Login has failed
                                    PlacerLogger.e("UserManager: login: onError: error - " + error);
                                    SdkStateDao sdkStateDao = new SdkStateDao(context, PLACER);
                                    PlacerLogger.d("UserManager: login$OnError: calling getState");
                                    // While the SDK is inactive, the error is dropped without
                                    // scheduling another login.
                                    if(sdkStateDao.getState() != SdkState.ACTIVE) {
                                        PlacerLogger.e("UserManager: login: onError: Placer is disabled");
                                        return;
                                    }

                                    if (error != null) {
                                        PlacerLogger.e("UserManager: login: onError: error  message - " + error.getMessage());
                                    }
                                    // login failed - schedule next login after retry interval
                                    if (error.networkResponse != null) {
                                        try {
                                            // The response body is decoded with the platform
                                            // default charset and parsed as a server error only
                                            // for the log; if parsing fails, the raw body is
                                            // logged instead.
                                            ServerError serverError = new ServerError(new JSONObject(new String(error.networkResponse.data)));
                                            PlacerLogger.e("UserManager: login: onError: error: " + serverError);
                                        } catch(Exception x){
                                            PlacerLogger.e("UserManager: login: onError: error - unable to parse - " + new String(error.networkResponse.data));
                                        }
                                    } else {
                                        PlacerLogger.e("UserManager: login: onError: error - " + error.getMessage());
                                    }
                                    // A failed login is retried after the full token age, the same
                                    // delay used after a success.
                                    SmartTimer.getInstance(context).scheduleLoginRenewal(PlacerConstants.TIME_MILLIS_MAX_ACCESS_TOKEN_AGE);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    // Login succeeded
                                    SdkStateDao sdkStateDao = new SdkStateDao(context, PLACER);
                                    PlacerLogger.d("UserManager: login$OnSuccess: calling getState");
                                    if(sdkStateDao.getState() != SdkState.ACTIVE) {
                                        PlacerLogger.e("UserManager: login: onSuccess: Placer is disabled");
                                        return;
                                    }
                                    // andSendMonitorsAfter is captured from the enclosing call, so
                                    // the report decision survives the network round trip.
                                    onLoginResponse(new LoginResponse(response), andSendMonitorsAfter);
                                }
                            }));
                }
            }
        } else {
            PlacerLogger.e("UserManager: login: Login without a private key! isCreatingUserRightNow - " + isCreatingUser());
            // No private key: create the user now, unless it is already being created.
            if(!isCreatingUser()) {
                recreateUser(true);
            }
        }
    }

    public void registerUserAtServer() {
        DeviceIdDao deviceIdDao = new DeviceIdDao(context, PLACER);
        PlacerLogger.d("UserManager: registerUserAtServer: DeviceId - " + deviceIdDao.getDeviceId());
        // An empty device ID is the signal that no user exists on the server yet; recreateUser
        // depends on this by clearing the ID before sending the register intent.
        if (TextUtils.isEmpty(deviceIdDao.getDeviceId())) {
            // Register, create user
            PlacerLogger.d("UserManager: registerUserAtServer: creating user - no device id");
            // Verify we have internet, otherwise schedule a retry
            if (!PlatformUtils.isNetworkConnected(context)) {
                PlacerLogger.e("UserManager: registerUserAtServer: Cant create user without internet");
                // Offline, creatingUser is never raised, and recreateUser(false) schedules a
                // delayed wakeup instead of retrying at once.
                recreateUser(false);
                return;
            }
            // Raised before the device ID is generated, so a concurrent login sees a create in
            // progress and does not start its own.
            setCreatingUser(true);
            String deviceId = deviceIdDao.generateNewDeviceId();
            // The new ID is saved before the request goes out, so a later call takes the login
            // branch unless an error path below clears it.
            deviceIdDao.setDeviceId(deviceId);
            Endpoints.Init(context);
            AppKeyDao appKeyDao = new AppKeyDao(context, PLACER);
            final String appKey = appKeyDao.getAppKey();
            if (StringUtils.isBlank(appKey)){
                PlacerLogger.e("UserManager: registerUserAtServer: appKey is null");
                // With no app key the state is rolled back: the flag is lowered and the fresh ID
                // is cleared, so the next call starts the create again.
                setCreatingUser(false);
                deviceIdDao.clearDeviceId();
            } else {
                CreateUserRequest createUserRequest = new CreateUserRequest(deviceId,
                        appKey, PlatformUtils.getDeviceInfo(context, true));

                NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.POST, Endpoints.USER_CREATE, createUserRequest.toJSON(),
                        new BackgroundCallbacks() {
                            @Override
                            public void onError(VolleyError error) {
                                // new user generation failed due to network error or server error
                                PlacerLogger.e("UserManager: registerUserAtServer: create user: onError: error - " + error);
                                if (error != null) {
                                    PlacerLogger.e("UserManager: registerUserAtServer: create user: onError: error message - " + error.getMessage());
                                }
                                setCreatingUser(false);
                                // Two flags decide the follow-up. retry alone schedules another
                                // create through recreateUser(false), while
                                // disableForADayAndReport pauses the engine for TIME_MILLIS_24H
                                // and blocks that retry. For example, an already-exists code
                                // clears retry and hands over to login; an app-disabled code
                                // clears the device ID and pauses; any other code pauses without a
                                // retry.
                                boolean disableForADayAndReport = false;
                                boolean retry = true;
                                // A missing error or missing network response is treated like an
                                // unparseable reply: the engine is paused and no immediate retry
                                // is scheduled.
                                if (error == null || error.networkResponse == null) {
                                    PlacerLogger.e("UserManager: registerUserAtServer: onError: error.networkResponse is NULL, disabling SDK for 24 hours");
                                    disableForADayAndReport = true;
                                } else {
                                    ServerError serverError = null;
                                    try {
                                        serverError = new ServerError(new JSONObject(new String(error.networkResponse.data)));
                                    } catch (Exception ex){
                                        PlacerLogger.e("UserManager: registerUserAtServer: (1) exception - " + ex.getMessage());
                                    }
                                    if (serverError == null){
                                        disableForADayAndReport = true;
                                        PlacerLogger.e("UserManager: registerUserAtServer: onError: Disabling SDK. reason - Unable to parse - " + new String(error.networkResponse.data));
                                        logRegistrationFailure("Could not parse response from " + PersistentData.getApiServerBaseUrl(context));
                                    } else {
                                        // check Error
                                        if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_ALREADY_EXISTS) {
                                            PlacerLogger.e("UserManager: registerUserAtServer: onError: SRV_ERR_CODE_USER_ALREADY_EXISTS");
                                            // user already exists in server - fall back to login
                                            login(false);
                                            retry = false;
                                        } else if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_APP_NOT_EXISTS) {
                                            PlacerLogger.e(PlacerLogger.TAG, "UserManager: registerUserAtServer: onError: App doesn't exist. contact Placer support !!!");
                                            // An unknown app key deactivates the SDK; with retry
                                            // false and no pause, nothing more is scheduled from
                                            // this callback.
                                            PlacerEngine.deactivateSDK(context);
                                            logRegistrationFailure("Invalid app key - " + appKey + ", supplied to server - " + PersistentData.getApiServerBaseUrl(context));
                                            retry = false;
                                        } else if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_APP_DISABLED) {
                                            PlacerLogger.e("UserManager: registerUserAtServer: onError: Disabling user hatching for 24 hours !!!");
                                            deviceIdDao.clearDeviceId();
                                            disableForADayAndReport = true;
                                            logRegistrationFailure("Server busy. Will retry in 24 hours");
                                        } else {
                                            PlacerLogger.e("UserManager: registerUserAtServer: onError: error " + serverError);
                                            disableForADayAndReport = true;
                                            retry = false;
                                        }
                                    }
                                }

                                if(retry && !disableForADayAndReport) {
                                    recreateUser(false);
                                }
                                if(disableForADayAndReport){
                                    PlacerEngine placerEngine = PlacerEngine.getExistingInstance(context);
                                    if (placerEngine != null){
                                        placerEngine.pausePlacerEngine(PlacerConstants.TIME_MILLIS_24H);//Disable for 24 hours
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                // Create user succeeded - continue to login (after saving user id)
                                PlacerLogger.d("UserManager: registerUserAtServer: create user: onSuccess");
                                // Lowered before the state check, so an inactive SDK does not
                                // leave the flag stuck at true.
                                setCreatingUser(false);
                                SdkStateDao sdkStateDao = new SdkStateDao(context, PLACER);
                                PlacerLogger.d("UserManager: registerUserAtServer$OnSuccess: calling getState");
                                if(sdkStateDao.getState() != SdkState.ACTIVE) {
                                    PlacerLogger.e("GeofenceDetector: registerUserAtServer: onSuccess: Placer is disabled");
                                    return;
                                }
                                // Saving the key
                                onCreateUserResponse(new CreateUserResponse(response));

                                // Runs only after onCreateUserResponse has returned, and only
                                // while the SDK is active.
                                ActivationPatch.invokePendingIntents(context);
                            }
                        }));
            }
        } else {
            // Token age in milliseconds since the stored token timestamp; the log below shows it
            // in whole hours through integer division.
            long ms = System.currentTimeMillis() - PersistentData.getAccessTokenTimestamp(context);

            PlacerLogger.d("UserManager: registerUserAtServer: user already created. falling back to login." +
                    " access token age is " + ms/PlacerConstants.TIME_MILLIS_CONST_ONE_HOUR + " hours");

            // A token at or under the maximum age is kept: renewal fires after the remaining
            // maximum minus ms, so a token one hour short of the limit renews in one hour, and one
            // exactly at the limit renews at once.
            if(ms > PlacerConstants.TIME_MILLIS_MAX_ACCESS_TOKEN_AGE){
                // access token expired, re-login to refresh
                login(false);
            } else {
                // Token isn't expired - mark the user as logged in
                PersistentData.putPref(context, "is_logged_in", true);

                // Schedule the next login for when the token expires
                SmartTimer.getInstance(context).scheduleLoginRenewal(PlacerConstants.TIME_MILLIS_MAX_ACCESS_TOKEN_AGE - ms);
            }
        }

    }

    // Re-creating user is used to retry identifying the user after loss of connection or error
    // from server.
    public void recreateUser(boolean now) {
        // Clearing the device ID first makes the register intent take the create-user branch. now
        // hands the intent to the running engine, if there is one; otherwise a single wakeup fires
        // after 900000 ms (15 minutes).
        PlacerLogger.d("UserManager: recreateUser: isNow - " + now);
        DeviceIdDao deviceIdDao = new DeviceIdDao(context, PLACER);
        deviceIdDao.clearDeviceId();
        Intent registerIntent = new Intent("com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER");
        PlacerEngine placerEngine = PlacerEngine.getExistingInstance(context);
        if(now && placerEngine != null){
            placerEngine.handleIntent(registerIntent);
        } else{
            SmartTimer smartTimer = SmartTimer.getInstance(context);
            // The action string matches the intent built above, so the wakeup delivers the same
            // register request later.
            smartTimer.requestSingleWakeup("com.talsanix.action.INTENT_ACTION_REGISTER_USER_AT_SERVER", // which intent to send upon alarm
                    PlacerConstants.TIME_MILLIS_CREATE_USER_DELAY, // time to alarm in ms
                    0 // time to next alarm, 0 - set only once
            );
        }
    }
}
