/*
 * Connects a person-registration library to JavaScript. Each @ReactMethod turns its arguments into
 * an Intent, a static service action or a call on a bound service, then settles its Promise with
 * JSON that ResponseRepository.getJSONFromBundle builds from the result Bundle. Short actions
 * (removal, settings, auth, audits, release, recognize) start a service action with a
 * ServiceResultReceiver whose callback resolves or rejects. Calls that need a RegisterService or
 * DownloadStatusService instance bind on a new thread, then poll every 500 ms with a Timer until
 * the connection has stored the service, and only then call it. The fields mService, mBound and
 * totalSyncing are shared by these calls, so each binding overwrites what an earlier one stored.
 */
package br.com.brarovio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.util.FileUtils;
import br.com.brarovio.lib.Brarovio;
import br.com.brarovio.lib.activities.TemporaryRegisterActivity;
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.CODE;
import br.com.brarovio.lib.constants.LibConstants.RESPONSES_SERVICES.STATUS;
import br.com.brarovio.lib.service.AuthService;
import br.com.brarovio.lib.service.ConfirmAuditService;
import br.com.brarovio.lib.service.DAOService;
import br.com.brarovio.lib.service.DownloadStatusService;
import br.com.brarovio.lib.service.LibService;
import br.com.brarovio.lib.service.RecognizeService;
import br.com.brarovio.lib.service.RegisterService;
import br.com.brarovio.lib.service.RemovePersonService;
import br.com.brarovio.lib.service.RemoveTemporaryPersonService;
import br.com.brarovio.lib.service.ServiceResultReceiver;
import br.com.brarovio.lib.service.SettingsService;
import br.com.brarovio.repositories.ResponseRepository;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native bridge registered under the name "Brarovio". Every method answers through its Promise
 * with a JSON string, or through device events. Service callbacks arrive via a
 * ServiceResultReceiver built on the main looper, so they run on the main thread.
 */
public class BrarovioModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Log tag used only when the registration batch thread catches an interruption,
     * concurrent-modification or JSON error.
     */
    private static final String BRAROVIO_NATIVE_LOG = "BRAROVIO-NATIVE";
    /**
     * Used as both the code and the message when the register activity returns without an Intent;
     * initActivity uses it as the code with its own message.
     */
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    /**
     * Kept to build service Intents, bind services, emit events and read string resources from
     * threads other than the one that built the module.
     */
    private final ReactApplicationContext reactContext;

    /**
     * RegisterService instance stored by the connections in getAlreadyRegistered,
     * registerTemporaryPersons and _synchronize. It is null until the first bind completes, and
     * the polling timers wait for it to become non-null.
     */
    private RegisterService mService;
    /**
     * Promise of the register activity that is running now, settled in onActivityResult or in
     * initActivity when the launch fails.
     */
    private Promise mRegisterPromise;

    /**
     * Request code passed to startActivityForResult; onActivityResult only handles results that
     * carry this same value.
     */
    private static final int TEMPORARY_REGISTER_CODE = 1;
    private static final String EXTERNAL_ID = "externalId";
    /**
     * Set by the connections in getAlreadyRegistered, downloadStatus and _synchronize, and read
     * only by cancel_sync. It can therefore be true because of a DownloadStatusService binding
     * alone.
     */
    private Boolean mBound = false;

    /**
     * Batch parsed by registerTemporaryPersons and read later by that method's timer thread. It is
     * only replaced while totalSyncing is zero.
     */
    private JsonArray incomingArray;

    private static final String E_FAILED_TO_START_ACTIVITY = "E_FAILED_TO_START_ACTIVITY";

    /**
     * DownloadStatusService instance stored by the connection in downloadStatus and polled by that
     * method's timer.
     */
    private DownloadStatusService downloadService;

    /**
     * Each of these four fields holds the last thread started by its method. A new call replaces
     * the reference without stopping the earlier thread.
     */
    private Thread mDownloadThread = null;
    private Thread mSyncThread = null;
    private Thread mAlreadyRegisteredThread = null;
    private Thread mSynchronize = null;

    /**
     * Written by the connection in registerTemporaryPersons. It is separate from mBound, so a
     * registration binding alone does not make cancel_sync call the service.
     */
    private Boolean mBoundSync = false;

    /**
     * Starts library initialisation, installs the activity-result handler for the register screen
     * and subscribes to host lifecycle events.
     */
    public BrarovioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Library initialisation is handed to the UI thread instead of running on whichever thread
        // constructs the module.
        UiThreadUtil.runOnUiThread(() -> Brarovio.initializeLib(reactContext));

        // Receives the result of every activity started from the current React activity. The
        // request code check below keeps only the register screen's result.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                if (requestCode == TEMPORARY_REGISTER_CODE) { // Same request code to retrieve data from intent

                    // A result that arrives while no register promise is pending is dropped.
                    if (mRegisterPromise != null) {

                        if (intent != null) {
                            Bundle bundle = intent.getExtras();
                            try {
                                // The "code" extra chosen by the register activity decides between
                                // resolve and reject.
                                int code = bundle.getInt("code");
                                if (code == CODE.SUCCESS){
                                    List<String> chosenInformation = new ArrayList<>();
                                    chosenInformation.add("external_id");
                                    // On success the JSON also carries the external_id the
                                    // activity reports back.
                                    JSONObject response = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                                    mRegisterPromise.resolve(response.toString());
                                }else{
                                    List<String> chosenInformation = new ArrayList<>();
                                    // A BAD_QUALITY_REGISTER_IMAGE failure also copies the
                                    // bundle's advice entry into the rejection JSON.
                                    if (code == CODE.BAD_QUALITY_REGISTER_IMAGE){
                                        chosenInformation.add("advice");
                                    }
                                    JSONObject response = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                                    // The rejection code is the JSON's numeric code turned into a
                                    // string, and the message is the whole JSON. For example, a
                                    // bundle whose code is 105 rejects with "105" and "{...}".
                                    mRegisterPromise.reject(String.valueOf(response.getInt("code")), response.toString());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An activity that finishes without setting result data hands back a
                            // null Intent, and this rejects the promise.
                            mRegisterPromise.reject(E_ACTIVITY_DOES_NOT_EXIST, E_ACTIVITY_DOES_NOT_EXIST);

                        }
                    }
                }
            }
        });
        // The lifecycle callbacks below only write to the log.
        reactContext.addLifecycleEventListener(this);
    }

    /**
     * Logs each host resume under the BRAROVIO-MODULE tag.
     */
    @Override
    public void onHostResume() {

        Log.d("BRAROVIO-MODULE", ">>> onHostResume >>>");
    }


    @Override
    public void onHostPause() {

        Log.d("BRAROVIO-MODULE", ">>> onHostPause >>>");
    }

    @Override
    public void onHostDestroy() {
        Log.d("BRAROVIO-MODULE", ">>> onHostDestroy >>>");
    }


    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "Brarovio";
    }

    /**
     * Opens TemporaryRegisterActivity with the external_id extra. The promise is settled later in
     * onActivityResult, or at once by initActivity when there is no activity or the launch throws.
     */
    @ReactMethod
    public void startTemporaryRegisterActivity(String externalId, final Promise promise) {
        final ReactApplicationContext context = getReactApplicationContext();
        final Intent intent = new Intent(context, TemporaryRegisterActivity.class);
        intent.putExtra("external_id", externalId);
        initActivity(intent, promise, TEMPORARY_REGISTER_CODE);

    }


    /**
     * Emits a named device event to JavaScript listeners. The payload is the JSON string itself,
     * not a map. Callers use EventDownloadStatus and EventSync.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           String params) {
        Log.d("ACMEDEBUG", "Evento enviado");
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
    }

    /**
     * Binds RegisterService on a new thread, waits for the binding by polling, then asks the
     * service once for registered ids. The result arrives through the getRegistered callback.
     */
    @ReactMethod
    public void getAlreadyRegistered(final Promise promise) {

        mAlreadyRegisteredThread = new Thread(() -> {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                    // The cast needs a binder from the same process, because binding uses the
                    // service's LocalBinder.
                    RegisterService.LocalBinder binder = (RegisterService.LocalBinder) iBinder;
                    // Storing the instance here is what ends the wait in the timer below. Other
                    // calls that find mService already set skip the wait.
                    mService = binder.getService();
                    mBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                    mBound = false;
                }
            };

            Intent serviceIntent = new Intent(reactContext, RegisterService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. Android delivers the
            // connection callbacks on the main thread, not on this thread.
            getReactApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

            // Polls with no initial delay and a 500 ms period. Example: if the bind completes
            // after 1.2 s, the ticks at 0, 500 and 1000 ms find mService null, and the 1500 ms
            // tick calls getRegistered and cancels the timer.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mService != null) {
                        // The callbacks return null because their functional interface expects a
                        // return value.
                        mService.getRegistered((resultCode, bundle) -> {
                            try {
                                // Any code other than SUCCESS rejects with the full bundle JSON.
                                // Success resolves with the external_ids entry added.
                                if (resultCode != CODE.SUCCESS) {
                                    JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, null);
                                    promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                                } else {
                                    List<String> chosenInformation = new ArrayList<>();
                                    chosenInformation.add("external_ids");
                                    JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                                    promise.resolve(jsonObject.toString());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return null;
                        });
                        // Cancelling right after the call means getRegistered runs once per
                        // JavaScript call.
                        timer.cancel();
                    }
                }
            }, 0, 500);
            // Logs whether the thread now stored in the field is alive. A later call may already
            // have replaced that field with its own thread.
            if (mAlreadyRegisteredThread!= null) {
                if (mAlreadyRegisteredThread.isAlive()) {
                    Log.d("BRAROVIO-THREAD", ">>> THREAD " + mAlreadyRegisteredThread.getName() + " VIVA");
                } else {
                    Log.d("BRAROVIO-THREAD", ">>> THREAD " + mAlreadyRegisteredThread.getName() + " MORTA");
                }
            }
        }, "mAlreadyRegisteredThread");
        mAlreadyRegisteredThread.start();
    }

    /**
     * Builds {"code", "error"} from the given code and the bundle's "error" value. Because
     * JSONObject.put removes a key when the value is null, a bundle without "error" yields only
     * the code.
     */
    private JSONObject getErrorObject(Integer errorCode, Bundle bundle) throws JSONException {
        JSONObject errorObject = new JSONObject();
        errorObject.put("code", errorCode);
        errorObject.put("error", bundle.get("error"));
        return errorObject;
    }


    /**
     * Binds DownloadStatusService, waits for it by polling, then hands it one receiver. That
     * receiver may fire many times: progress results become events and the final result settles
     * the promise.
     */
    @ReactMethod
    public void downloadStatus(final Promise promise) {

        mDownloadThread = new Thread(() -> {

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                    DownloadStatusService.LocalBinder binder = (DownloadStatusService.LocalBinder) iBinder;
                    downloadService = binder.getService();
                    // Sets the same mBound flag as the RegisterService connections, so cancel_sync
                    // sees it as true after a status call.
                    mBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                    mBound = false;
                }
            };
            Intent serviceIntent = new Intent(reactContext, DownloadStatusService.class);
            getReactApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

            // The handler on the main looper makes every receiver callback run on the main thread,
            // whichever thread the service sends from.
            ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

            receiver.setReceiver((resultCode, resultData) -> {

                // Results that carry no Bundle are skipped.
                if (resultData != null) {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("progress");

                    JSONObject response = null;
                    try {
                        response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                        // DOWNLOAD_IN_PROGRESS only emits EventDownloadStatus with progress, so
                        // one call can emit several events before it settles. SUCCESS resolves,
                        // and every other code rejects under the fixed code download_error rather
                        // than the numeric one.
                        if (resultCode == CODE.DOWNLOAD_IN_PROGRESS) {
                            sendEvent(reactContext, "EventDownloadStatus", response.toString());
                        } else {
                            if (resultCode == CODE.SUCCESS) {
                                promise.resolve(response.toString());
                            } else {
                                promise.reject("download_error", response.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            });
            Timer timer = new Timer();
            // Same 500 ms polling as getAlreadyRegistered. status(receiver) is called once, on the
            // first tick that finds downloadService set.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (downloadService != null) {
                        downloadService.status(receiver);
                        timer.cancel();
                    }
                }
            }, 0, 500);
        });
        mDownloadThread.start();
    }

    /**
     * Starts the temporary-person removal action. Failure rejects with the numeric code and the
     * full JSON; success resolves with the removed and external_id entries.
     */
    @ReactMethod
    public void removeTemporaryPerson(String externalId, final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((resultCode, bundle) -> {

            try {
                if (resultCode != CODE.SUCCESS) {
                    JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, null);
                    promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                } else {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("removed");
                    chosenInformation.add("external_id");
                    JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                    promise.resolve(jsonObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        });

        // Returns at once; the promise is settled later from the receiver on the main thread.
        RemoveTemporaryPersonService.removeTemporaryPerson(reactContext, receiver, externalId);
    }

    /**
     * Same result handling as removeTemporaryPerson, but it also sends companyId to
     * RemovePersonService.
     */
    @ReactMethod
    public void removePerson(String externalId, String companyId, final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((resultCode, bundle) -> {

            try {
                if (resultCode != CODE.SUCCESS) {
                    JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, null);
                    promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                } else {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("removed");
                    chosenInformation.add("external_id");
                    JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                    promise.resolve(jsonObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        });

        RemovePersonService.removePerson(reactContext, receiver, externalId, companyId);
    }

    /**
     * Resolves whatever the result code is, with the dropped entry added. JavaScript must read the
     * JSON to tell success from failure.
     */
    @ReactMethod
    public void dropDatabase(final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((resultCode, bundle) -> {

            try {
                List<String> chosenInformation = new ArrayList<>();
                chosenInformation.add("dropped");
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });
        DAOService.startActionDropDatabase(this.reactContext, receiver);
    }

    /**
     * Reads settings through the same action that setSettings uses: an empty object with the flag
     * false, where setSettings passes the parsed parameters with true. It always resolves, with
     * the settings entry.
     */
    @ReactMethod
    public void getSettings(final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((resultCode, resultData) -> {
            try {
                List<String> chosenInformation = new ArrayList<>();
                chosenInformation.add("settings");
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });
        SettingsService.startActionUpdateOrRetrieveSettings(this.reactContext, receiver, new JSONObject(), false);
    }

    @ReactMethod
    public void setSettings(String parameters, final Promise promise) {
        JSONObject params = null;
        try {
            // If parameters is not valid JSON, the promise is rejected with 102 and no settings
            // request is sent.
            params = new JSONObject(parameters);
            // The receiver is created only after parsing succeeds, so invalid JSON never reaches
            // SettingsService.
            ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
            receiver.setReceiver((resultCode, resultData) -> {

                try {

                    // A failed update also copies the parameter entry into the rejection JSON.
                    // Success resolves with the settings the service reports.
                    if (resultCode != CODE.SUCCESS) {
                        List<String> chosenInformation = new ArrayList<>();
                        chosenInformation.add("parameter");
                        JSONObject errorObject = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                        promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                    } else {
                        List<String> chosenInformation = new ArrayList<>();
                        chosenInformation.add("settings");
                        JSONObject jsonObject = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                        promise.resolve(jsonObject.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            });
            SettingsService.startActionUpdateOrRetrieveSettings(this.reactContext, receiver, params, true);
        } catch (JSONException e) {
            e.printStackTrace();
            // The rejection carries the JSONException itself, not a JSON string like the other
            // rejections in this module.
            promise.reject("102", e);
        }

    }

    /**
     * Starts an activity for result against the current React activity. With no current activity
     * it rejects at once and stores nothing.
     */
    @ReactMethod
    public void initActivity(Intent intent, final Promise promise, int code) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Only one register promise is held at a time. A second call before the result arrives
        // replaces the first, which is then never settled here.
        mRegisterPromise = promise;

        try {
            // The result comes back through the listener installed in the constructor, matched by
            // the request code given here.
            currentActivity.startActivityForResult(intent, code);
        } catch (Exception e) {
            mRegisterPromise.reject(E_FAILED_TO_START_ACTIVITY, e);
            // Clearing the field after a failed launch makes a stray result for the same request
            // code get ignored.
            mRegisterPromise = null;
        }
    }

    /**
     * Nonzero means a registerTemporaryPersons batch is still in flight, and any call made then is
     * rejected with 112 (already_in_transaction). Example: a 3-item batch sets this to 3, each
     * service callback takes it down by one, and the next batch is accepted only after the third
     * callback.
     */
    int totalSyncing = 0;

    /**
     * synchronized makes the zero check and the setting of the new count a single step for
     * concurrent JavaScript calls to this method.
     */
    @ReactMethod
    public synchronized void registerTemporaryPersons(String incoming, final Promise promise) {
        if (totalSyncing == 0) {
            // Gson parses the input into a JsonArray, and totalSyncing becomes its element count.
            // Example: "[]" gives 0, the latch below starts at zero, the promise resolves with
            // "[]" as soon as the service is bound, and the next call is accepted at once.
            totalSyncing = (incomingArray = new Gson().fromJson(incoming, JsonArray.class)).size();
            Intent serviceIntent = new Intent(reactContext, RegisterService.class);

            // This connection sets mService and mBoundSync, but not mBound.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                    RegisterService.LocalBinder binder = (RegisterService.LocalBinder) iBinder;
                    mService = binder.getService();
                    mBoundSync = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                    mBoundSync = false;
                }
            };

            // Binding and polling happen on their own thread, so the JavaScript call returns
            // before the batch is sent.
            mSyncThread = new Thread(() -> {
                getReactApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (mService != null) {
                            try {
                                // Holds one JSON entry per element, appended in the order the
                                // results arrive, which may differ from the input order.
                                JSONArray response = new JSONArray();
                                // Sized to the batch. Each element counts down exactly once,
                                // either in the catch below or in its service callback, so await
                                // returns only when every element has an answer.
                                CountDownLatch latch = new CountDownLatch(incomingArray.size());

                                for (int i = 0; i < incomingArray.size(); i++) {
                                    byte[] photo;
                                    String externalId;
                                    Boolean isLast;
                                    try {
                                        JsonObject object = incomingArray.get(i).getAsJsonObject();
                                        // Each element needs base_64 (decoded with
                                        // Base64.DEFAULT), external_id and is_last. A missing
                                        // field makes get return null and throws into the catch.
                                        photo = Base64.decode(object.get("base_64").getAsString(), Base64.DEFAULT);
                                        externalId = object.get("external_id").getAsString();
                                        isLast = object.get("is_last").getAsBoolean();
                                    } catch (RuntimeException e) {
                                        // An element that is not such an object, or whose base_64 is
                                        // not Base64 text, answers 101 (missing_parameter) in its place.
                                        totalSyncing--;
                                        response.put(ResponseRepository.getJSONFromBundle(FileUtils.INSTANCE.buildResultBundle(CODE.MISSING_PARAM, STATUS.MISSING_PARAM, reactContext.getString(R.string.missing_params)), null));
                                        latch.countDown();
                                        continue;
                                    }
                                    // Each element goes to the service with its own callback. That
                                    // callback lowers totalSyncing, so a new batch becomes
                                    // possible only after the last callback of this one.
                                    mService.registerTemporaryPerson(photo, externalId, isLast, (resultCode, bundle) -> {
                                        totalSyncing--;
                                        try {
                                            if (resultCode != CODE.SUCCESS) {
                                                List<String> chosenInformation = new ArrayList<>();
                                                chosenInformation.add("external_id");
                                                // Both failure and success entries keep external_id,
                                                // so JavaScript can match each entry to its input.
                                                // Bad-quality failures also add advice.
                                                if (resultCode == CODE.BAD_QUALITY_REGISTER_IMAGE){
                                                    chosenInformation.add("advice");
                                                }
                                                JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                                                response.put(errorObject);
                                            } else {
                                                List<String> chosenInformation = new ArrayList<>();
                                                chosenInformation.add("external_id");
                                                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                                                response.put(jsonObject);
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        latch.countDown();
                                        return null;
                                    });
                                }
                                // Blocks this timer thread until every element has answered, then
                                // resolves with the whole array as one JSON string.
                                latch.await();
                                Log.d("BRAROVIO-THREAD", "toString");
                                promise.resolve(response.toString());

                            } catch (InterruptedException | ConcurrentModificationException | JSONException e) {
                                Log.e(BRAROVIO_NATIVE_LOG, e.getLocalizedMessage(), e);

                            }
                            // Cancelling after the first pass that finds the service sends the
                            // batch exactly once.
                            timer.cancel();
                        }
                    }
                }, 0, 500);
            }, "BrarovioSyncThread");

            mSyncThread.start();
        } else {
            try {
                // The busy rejection is built through the same bundle-to-JSON path as service
                // errors, so JavaScript reads it the same way.
                JSONObject errorObject = ResponseRepository.getJSONFromBundle(FileUtils.INSTANCE.buildResultBundle(CODE.ALREADY_IN_TRANSACTION, STATUS.ALREADY_IN_TRANSACTION, reactContext.getString(R.string.already_in_transaction)), null);
                promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a short-lived thread and resolves with an empty string whether or not the service
     * was asked to cancel.
     */
    @ReactMethod
    public void cancel_sync(final Promise promise) throws InterruptedException {

            Thread cancelThread = new Thread(() -> {

                // Both checks are needed: mBound can be true from a DownloadStatusService binding
                // while mService is still null.
                if (mBound && mService != null) {
                    mService.cancelDownloadSync();
                }
                promise.resolve("");

            }, "BrarovioCancelThread");
            cancelThread.start();

    }

    /**
     * The four public sync entry points differ only in the flags they pass on. synchronize passes
     * (false, no ids, true), synchronize_all passes (true, no ids, true), synchronize_external_ids
     * passes (true, ids, true), and the additive variant passes (true, ids, false).
     */
    @ReactMethod
    public void synchronize(final Promise promise) throws InterruptedException {
        _synchronize(false, null, true, promise);
    }

    @ReactMethod
    public void synchronize_all(final Promise promise) throws InterruptedException {
        _synchronize(true, null, true, promise);
    }

    @ReactMethod
    public void synchronize_external_ids(ReadableArray externalIds, final Promise promise) throws InterruptedException {
        _synchronize(true, externalIds, true, promise);
    }

    @ReactMethod
    public void synchronize_external_ids_additive(ReadableArray externalIds, final Promise promise) throws InterruptedException {
        _synchronize(true, externalIds, false, promise);
    }

    /**
     * Binds RegisterService on a new thread, polls until it is stored, then calls synchronize once
     * with the flags and ids. Progress results become EventSync events; the final result both
     * emits an event and settles the promise.
     */
    public void _synchronize(Boolean overrideSyncTime, ReadableArray externalIds, Boolean removeExisting, final Promise promise) throws InterruptedException {

            mSynchronize = new Thread(() -> {
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        RegisterService.LocalBinder binder = (RegisterService.LocalBinder) iBinder;
                        mService = binder.getService();
                        mBound = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {

                        mBound = false;
                    }
                };

                Intent serviceIntent = new Intent(reactContext, RegisterService.class);
                // The receiver is built on the main looper before binding, so it already exists
                // when the service is called.
                ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

                receiver.setReceiver((resultCode, resultData) -> {
                    if (resultData != null) {
                        try {
                            List<String> chosenInformation = new ArrayList<>();

                            // SUCCESS sends the persons JSON both as an EventSync event and as the
                            // resolved value.
                            if (resultCode == CODE.SUCCESS) {
                                chosenInformation.add("persons");
                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());
                                promise.resolve(response.toString());
                            } else if (resultCode == CODE.SYNC_IN_PROGRESS) {

                                chosenInformation.add("sync_progress");
                                chosenInformation.add("remaining_time");
                                chosenInformation.add("number_of_already_synced_persons");
                                chosenInformation.add("total_synced_persons");
                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());

                            } else if (resultCode == CODE.SYNC_CONNECTION_RETRY) {
                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());
                            } else if (resultCode == CODE.BUILDING_PERSON_DATABASE) {
                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());
                            } else if (resultCode == CODE.SYNC_LOADING_CACHE) {

                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());
                            } else {
                                JSONObject response = ResponseRepository.getJSONFromBundle(resultData, chosenInformation);
                                sendEvent(reactContext, "EventSync", response.toString());
                                promise.reject(String.valueOf(response.getInt("code")), response.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                });

                getReactApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // The id list is rebuilt on every tick, including ticks before the service
                        // is ready. Each element of externalIds must be a String, or the cast
                        // throws.
                        String[] externalIdsList = null;

                        if (externalIds != null){
                            externalIdsList = new String[externalIds.toArrayList().size()];
                            int i = 0;
                            for (Object externalId : externalIds.toArrayList()) {
                                externalIdsList[i] = (String) externalId;
                                i++;
                            }
                        }

                        if (mService != null) {
                            // Gives the timer's thread a Looper before the service call.
                            // Looper.prepare throws if called twice on one thread, and the timer
                            // is cancelled later in this same tick.
                            Looper.prepare();
                            // The receiver is passed in, and the callback also forwards each
                            // result through receiver.send. Either way, results reach the handler
                            // above on the main thread.
                            mService.synchronize(overrideSyncTime, externalIdsList, removeExisting, receiver, (resultCode, resultData) -> {
                                receiver.send(resultCode, resultData);
                                return null;
                            });
                            timer.cancel();
                        }
                    }
                }, 0, 500);
            }, "mSynchronize");
            mSynchronize.start();
    }

    /**
     * Sends external_id and company_id to RecognizeService under the force_recognize action.
     * Failure rejects with the full JSON; success resolves with both ids.
     */
    @ReactMethod
    public void forceRecognize(String externalId, String companyId, final Promise promise) {

        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                if (resultCode != CODE.SUCCESS) {
                    JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, null);
                    promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                } else {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("external_id");
                    chosenInformation.add("company_id");
                    JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                    promise.resolve(jsonObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        });
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("external_id", externalId);
            jsonObject.put("company_id", companyId);
            RecognizeService.startRecognizeAction(reactContext, receiver, jsonObject, "force_recognize");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the token under the authenticate action. Success resolves with the user entry; any
     * other code rejects with the numeric code and the full JSON.
     */
    @ReactMethod
    public void authenticate(String token, final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((resultCode, bundle) -> {
            try {
                JSONObject responseObject = new JSONObject();
                if (resultCode == CODE.SUCCESS) {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("user");
                    responseObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                    promise.resolve(responseObject.toString());
                } else {
                    responseObject = ResponseRepository.getJSONFromBundle(bundle, null);
                    promise.reject(String.valueOf(responseObject.getInt("code")), responseObject.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            AuthService.startAuthAction(reactContext, receiver, "authenticate", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the revoke action with no payload. Success resolves with is_authenticated; failure
     * rejects with the full JSON.
     */
    @ReactMethod
    public void revoke(final Promise promise) {

        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                if (resultCode != CODE.SUCCESS) {
                    JSONObject errorObject = ResponseRepository.getJSONFromBundle(bundle, null);
                    promise.reject(String.valueOf(errorObject.getInt("code")), errorObject.toString());
                } else {
                    List<String> chosenInformation = new ArrayList<>();
                    chosenInformation.add("is_authenticated");
                    JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                    promise.resolve(jsonObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        });

        AuthService.startAuthAction(this.reactContext, receiver, "revoke", null);
    }

    /**
     * Always resolves, with is_authenticated added to the result JSON whatever the result code.
     */
    @ReactMethod
    public void checkIsAuthenticated(final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                List<String> chosenInformation = new ArrayList<>();
                chosenInformation.add("is_authenticated");
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, chosenInformation);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });


        AuthService.startAuthAction(this.reactContext, receiver, "check_is_authenticated", null);
    }


    /**
     * Sends ACTION_RELEASE with no payload and resolves with the result JSON whatever the result
     * code.
     */
    @ReactMethod
    public void releaseLib(final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, null);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });
        LibService.startAction(this.reactContext, receiver, "ACTION_RELEASE", null);
    }

    /**
     * Sends audit_id under the confirm action. It resolves with the result JSON for every code, so
     * JavaScript tells failure apart by reading the JSON.
     */
    @ReactMethod
    public void confirmAudit(String auditId, final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, null);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();

            }
            return null;
        });
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("audit_id", auditId);
            ConfirmAuditService.startAction(this.reactContext, receiver, "confirm", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as confirmAudit but uses the exclude action of the same service.
     */
    @ReactMethod
    public void excludeAudit(String auditId, final Promise promise) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));

        receiver.setReceiver((resultCode, bundle) -> {

            try {
                JSONObject jsonObject = ResponseRepository.getJSONFromBundle(bundle, null);
                promise.resolve(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();

            }
            return null;
        });
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("audit_id", auditId);
            ConfirmAuditService.startAction(this.reactContext, receiver, "exclude", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
