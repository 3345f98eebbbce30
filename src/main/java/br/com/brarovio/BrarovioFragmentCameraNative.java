/*
 * Hosts a recognition fragment inside a React Native view and relays its results to JavaScript.
 * createViewInstance inflates the container layout and records the current activity.
 * receiveCommand then acts on commands from JS: create places a new RecognizeFragment into the
 * view whose id is given, starts forcing layout on every frame, and wires the fragment's listener
 * to onCompleted. Switch, resume and pause forward to that fragment, and stop removes it and
 * clears the shared state. Results and errors travel through onCompleted, sendDataToJS and
 * sendExceptionToJS as events on the view id of the latest command.
 */
package br.com.brarovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import br.com.brarovio.lib.RecognizeFragment;
import br.com.brarovio.repositories.ResponseRepository;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class BrarovioFragmentCameraNative
        extends ViewGroupManager<ViewGroup>
        implements LifecycleEventListener {

    private static final String REACT_NAME = "BrarovioFragmentCamera";

    /**
     * These values are the ones getCommandsMap exports, and receiveCommand parses them back from
     * the commandId text.
     */
    private static final int COMMAND_CREATE = 1;
    private static final int COMMAND_SWITCH_CAM = 2;
    private static final int COMMAND_RESUME = 3;
    private static final int COMMAND_STOP = 4;
    private static final int COMMAND_PAUSE = 5;

    private final ReactApplicationContext mReactContext;
    /**
     * Static, so it is shared by every instance of this manager; createViewInstance sets it, stop
     * clears it, and createFragment reads it again if it is null.
     */
    private static FragmentActivity fragmentActivity;
    private RecognizeFragment fragment;
    /**
     * View id from the latest command of any kind; every result or error the fragment reports is
     * sent to this id.
     */
    private int reactNativeViewId = 0;
    /**
     * The frame callback of the latest create. An earlier one, and this one after stop, stops
     * posting itself.
     */
    private Choreographer.FrameCallback layoutHack;

    public BrarovioFragmentCameraNative(ReactApplicationContext reactContext) {
        super();

        mReactContext = reactContext;
    }

    @Override
    public void onHostResume() {
        Log.d("ACME-REACT-CAM", ">>> onHostResume >>>");
    }

    @Override
    public void onHostPause() {
        Log.d("ACME-REACT-CAM", ">>> onHostPause >>>");

    }

    @Override
    public void onHostDestroy() {
        Log.d("ACME-REACT-CAM", ">>> onHostDestroy >>>");

    }

    @Override
    public String getName() {
        return REACT_NAME;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        Log.w("REACTACME", "invalidate >>>");
    }

    @Override
    public void onDropViewInstance(ViewGroup view) {
        super.onDropViewInstance(view);

        Log.w("REACTACME", "onDropViewInstance >>>");
    }

    @SuppressLint("InflateParams")
    @Override
    protected ViewGroup createViewInstance(ThemedReactContext reactContext) {
        LayoutInflater inflater = (LayoutInflater)
                reactContext.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);

        // Kept for createFragment, which needs the activity's fragment manager.
        fragmentActivity = (FragmentActivity) mReactContext.getCurrentActivity();

        // Inflated without a parent, because React Native attaches the returned root itself.
        return (ViewGroup) inflater.inflate(
                R.layout.activity_new_camera,
                null
        );
    }

    @Override
    public void receiveCommand(ViewGroup root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);

        // The first argument must be the view id; for create it is also the id of the container
        // the fragment is placed into.
        int viewId = args.getInt(0);
        // commandId arrives as the decimal text of a value from getCommandsMap; text that is not a
        // number makes parseInt throw.
        int commandIdInt = Integer.parseInt(commandId);

        reactNativeViewId = viewId;

        Log.d("REACTACME", "reactNativeViewId >>> " + viewId);
        Log.d("REACTACME", "commandIdInt >>> " + commandIdInt);

        switch (commandIdInt) {
            case COMMAND_CREATE:
                try {
                    createFragment(root, viewId);
                } catch (Exception e) {
                    // Any failure during create reaches JS as an onError event with the message
                    // "re-render" instead of being thrown.
                    sendExceptionToJS("re-render", viewId);
                }
                break;

            case COMMAND_SWITCH_CAM:
                // Switch, resume and pause do nothing before create and after stop, when there is
                // no fragment.
                if (fragment != null)
                    fragment.switchCam();
                break;

            case COMMAND_RESUME:
                Log.d("REACTACME", "resume >>> " + commandIdInt);

                if (fragment != null)
                    fragment.resumeRecognition();

                break;

            case COMMAND_PAUSE:
                Log.d("REACTACME", "pause >>> " + commandIdInt);

                if (fragment != null)
                    fragment.pauseRecognition();
                break;

            case COMMAND_STOP:
                Log.d("REACTACME", "stop >>> " + commandIdInt);

                // Removal needs both fragmentActivity and fragment, so it must run before they are
                // set to null below; otherwise nothing would be removed.
                destroyFragment();

                fragmentActivity = null;
                fragment = null;
                layoutHack = null;

                new CallGC().start();

                break;

            default:
                break;
        }
    }

    @Nullable
    @Override
    public Map getCommandsMap() {
        return MapBuilder.builder()
                .put("create", COMMAND_CREATE)
                .put("switchCam", COMMAND_SWITCH_CAM)
                .put("resume", COMMAND_RESUME)
                .put("pause", COMMAND_PAUSE)
                .put("stop", COMMAND_STOP)
                .build();
    }

    /**
     * Both listener paths end here, so fragment errors reach JS as onUpdate with the bundle
     * contents; onError is sent only when converting the bundle fails, carrying the exception
     * message.
     */
    private void onCompleted(Bundle results) {
        try {
            sendDataToJS(ResponseRepository.convertBundleToMap(results), reactNativeViewId);
        } catch (Exception e) {
            sendExceptionToJS(e.getLocalizedMessage(), reactNativeViewId);

            Log.e("ACME-RN-E", e.getLocalizedMessage(), e);
        }
    }

    private void createFragment(ViewGroup root, int viewId) {
        fragment = new RecognizeFragment();

        fragment.setListener(new RecognizeFragment.Listener() {
            @Override
            public void onRecognized(Bundle results) {
                onCompleted(results);
            }

            @Override
            public void onError(Bundle results) {
                onCompleted(results);
            }
        });

        // React Native does not lay out natively added children, so layout is forced on every
        // frame until stop or the next create.
        setupLayoutHack(root);

        // After a stop this is null, so the current activity is read again.
        if (fragmentActivity == null)
            fragmentActivity = (FragmentActivity) mReactContext.getCurrentActivity();

        // replace puts the fragment into the view whose id is viewId, dropping any fragment
        // already there, and tags it with that id as text; commit schedules the transaction rather
        // than running it at once.
        fragmentActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(viewId, fragment, String.valueOf(viewId))
                .commit();
    }

    private void destroyFragment() {
        if (fragmentActivity != null && fragment != null) {
            fragmentActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    private void setupLayoutHack(final ViewGroup view) {
        // The callback is assigned to layoutHack before it is posted, so the check in doFrame
        // passes for it and fails for every earlier one.
        Choreographer.getInstance().postFrameCallback(layoutHack = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (layoutHack != this)
                    return;
                manuallyLayoutChildren(view);
                // Global layout listeners are told a layout pass happened, since the manual layout
                // above does not go through a normal pass.
                view.getViewTreeObserver().dispatchOnGlobalLayout();
                // Posts itself again, so layout runs on every frame while it is the current one.
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    /**
     * Each direct child is measured to exactly the root's measured size and placed at the top
     * left; a root measured at 1080 by 1920 gives every child 1080 by 1920 at (0, 0).
     */
    private void manuallyLayoutChildren(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
            );

            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Exported as bubbling events so the JS props onUpdate and onError receive what
        // sendDataToJS and sendExceptionToJS emit.
        return MapBuilder.builder()
                .put(
                        "onUpdate",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onUpdate")))
                .put(
                        "onError",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onError")))
                .build();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return super.getExportedCustomDirectEventTypeConstants();
    }

    public void sendDataToJS(WritableMap event, int viewId) {
        Log.d("VENDORDEBUG", "Evento de sucesso enviado");
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "onUpdate", event);
    }

    public void sendExceptionToJS(String message, int viewId) {
        Log.d("VENDORDEBUG", "Evento de erro enviado");
        // The error event carries a single "message" field.
        WritableMap errorWritableMap = Arguments.createMap();
        errorWritableMap.putString("message", message);

        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, "onError", errorWritableMap);
    }
}
