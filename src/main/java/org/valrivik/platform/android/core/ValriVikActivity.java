package org.valrivik.platform.android.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.MaterialToolbar;
import com.microsoft.thrifty.service.MethodCall;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.cache.PicassoInMemoryCache;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.ClientUriUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.platform.android.utils.lambdas.TriConsumer;
import org.valrivik.plugin.authentication.android.BiometricAuthActivity;
import org.valrivik.plugin.authentication.android.LoginActivity;
import org.valrivik.plugin.authentication.android.SecondFactorActivity;

import timber.log.Timber;

/**
 * Custom activity class for use as a replacement of AppCompatActivity.
 */
public abstract class ValriVikActivity extends AppCompatActivity {

    /**
     * This tag marks injected helper views so the next injection can remove them.
     */
    private static final String CONTEXT_MENU_TOUCH_POSITION_VIEW_TAG = "CONTEXT_MENU_TOUCH_POSITION_VIEW_TAG";

    /** Location permission request Id. */
    private static final String LOCATION_REQUESTID_KEY = "GLOBAL_LOCATION_REQUESTID";

    public static final String DARK_MODE_CHANGED_BROADCAST = "DARK_MODE_CHANGED_BROADCAST";

    /** Intent extra key for the stackIndex parameter */
    public static final String EXTRA_STACK_INDEX_KEY = "STACK_INDEX";

    /** Intent extra key for the stackId parameter */
    public static final String EXTRA_STACK_ID_KEY = "STACK_ID";

    /**
     * This extra holds the URL of the activity at which popping stops.
     */
    public static final String EXTRA_POP_STACK_UNTIL_URL_KEY = "POP_STACK_UNTIL_URL";

    /**
     * The receiving stack's id is appended to this prefix.
     */
    public static final String POP_STACK_BROADCAST_PREFIX = "POP_STACK_BROADCAST_";

    /**
     * Activities whose stack index is at least this value finish.
     */
    public static final String EXTRA_MIN_STACK_INDEX_TO_POP_KEY = "MIN_STACK_INDEX_TO_POP";

    /** Intent extra key for the tracking label of an event */
    public static final String EXTRA_TRACK_LABEL_KEY = "EXTRA_TRACK_LABEL";

    /** Intent extra key for the tracking event of an event */
    public static final String EXTRA_TRACK_EVENT_KEY = "EXTRA_TRACK_EVENT";

    /** Saved instance state bundle key for the request ids of the handlers */
    private static final String HANDLERS_SAVEDSTATE_KEY = "HANDLERS_SAVEDSTATE";

    /** Saved instance state request key prefix for the bundles stored directly */
    private static final String REQUESTID_PREFIX = "request_";

    /** Intent extra key for the variant */
    private static final String EXTRA_VARIANT_KEY = "EXTRA_VARIANT";

    /**
     * These keys name requests in the handler state, which maps each one to a random numeric
     * request code.
     */
    private static final String LOGIN_REQUESTID_KEY = "LOGIN_REQUESTID";

    private static final String BIOMETRIC_AUTH_REQUESTID_KEY = "BIOMETRIC_AUTH_REQUESTID";

    private static final String SECOND_FACTOR_REQUESTID_KEY = "SECOND_FACTOR_REQUESTID_KEY";

    private static final String PC_STRINGS_PREFIX = "pc_string_";

    /** Toolbar holding the back button */
    private MaterialToolbar toolbar;

    /** Identifier of the activity stack this activity belongs to */
    private String stackId;

    /** Registered result handlers for startActivityForResult */
    private final SparseArray<TriConsumer<Integer, Intent, Intent>> resultHandlers = new SparseArray<>();

    /** Registered permission handlers for requestPermission */
    private final SparseArray<TriConsumer<Bundle, String[], int[]>> permissionHandlers = new SparseArray<>();

    /**
     * Seeding with nanoTime varies the drawn request codes between instances.
     */
    private final Random rand = new Random(System.nanoTime());

    /** Saved instance state */
    private Bundle handlersState = null;

    public static Picasso createOrGetPicasso(Context context) {
        // The flag ensures Picasso.setSingletonInstance runs at most once, since Picasso rejects a
        // second singleton. The class lock makes check and set atomic across threads.
        synchronized (ValriVikActivity.class) {
            if (!createdPicasso) {
                createdPicasso = true;
                final Picasso.Builder builder = new Picasso.Builder(context);
                builder.addRequestHandler(new RawPicassoRequestHandler(context));
                builder.memoryCache(new PicassoInMemoryCache(context));
                Picasso.setSingletonInstance(builder.build());
            }
            return Picasso.get();
        }
    }

    public Picasso createOrGetPicasso() {
        return createOrGetPicasso(this);
    }

    public void invalidatePicassoCache() {
        try {
            // Picasso exposes no way to clear its memory cache, so its private field is read by
            // reflection. On failure the error is only logged and the cache is left as is.
            final Field cacheField = Picasso.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            ((Cache) cacheField.get(createOrGetPicasso())).clear();
        } catch (ReflectiveOperationException e) {
            Timber.e(e);
        }
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(updateContextWithCurrentLocale(newBase));
    }

    /**
     * Subclasses must call super before using any handler, request or stack methods.
     */
    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This prevents the drawing of the title at the top
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make sure we call the new splash code first
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // First we grab the global context singleton
        final GlobalContext globalContext = (GlobalContext) getApplicationContext();

        // Apply a manually chosen language locale
        if (!globalContext.getModel().getLanguageLocale().equals("auto")) {
            // From N on the choice goes through AppCompat's application locales, keeping the
            // current country. The model value is then set to null so it is applied only once;
            // before N, attachBaseContext applies the locale instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(new Locale(globalContext.getModel().getLanguageLocale(), globalContext.getCurrentLocale().getCountry())));
                globalContext.getModel().setLanguageLocale(null);
            }
        }

        // Reset the dark mode if necessary
        changeDarkModeIfNeeded();

        // If available restore the handlers
        handlersState = savedInstanceState != null && savedInstanceState.containsKey(HANDLERS_SAVEDSTATE_KEY) ? savedInstanceState.getBundle(HANDLERS_SAVEDSTATE_KEY) : new Bundle();

        // Setup a handler to catch login results
        setupResultHandler(LOGIN_REQUESTID_KEY, this::onAuthResult);
        // Setup a handler to catch biometric results
        setupResultHandler(BIOMETRIC_AUTH_REQUESTID_KEY, this::onAuthResult);
        // Setup a handler to catch second factor results
        setupResultHandler(SECOND_FACTOR_REQUESTID_KEY, this::onAuthResult);

        // Setup a handler for permission requests
        setupPermissionHandler(LOCATION_REQUESTID_KEY, (ignored, permissions, results) -> {
            // An empty result array, as when the request is interrupted, counts as denied; only
            // the first permission is checked.
            final boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // Notify the consumer
            globalContext.onLocationPermissionResult.accept(this, granted);
        });

        // Reuse the stack ID from the intent extras (or generate one if not provided)
        final String stackId = ObjectUtils.ifNotNull(() -> getIntent().getExtras(), extras -> extras.getString(EXTRA_STACK_ID_KEY));
        // Children inherit the stack id through extras; an activity launched without one starts a
        // new stack.
        this.stackId = stackId == null ? UUID.randomUUID().toString() : stackId;

        localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

        // Receive the DARK_MODE_CHANGED_BROADCAST event in order to recompute our colors
        darkModeChangeReceiver = new BroadcastReceiver() {
            // Order matters here: cached images are dropped, the default night mode is realigned
            // with the preference, and only then is the theme reapplied.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Invalidate the current Picasso cache since some of the images may have changed and we don't know which ones
                invalidatePicassoCache();
                // Change the dark mode according to the shared preferences to make sure everything is aligned
                changeDarkModeIfNeeded();
                // Finally effectively make the change
                getDelegate().applyDayNight();
            }
        };
        localBroadcastManager.registerReceiver(darkModeChangeReceiver, new IntentFilter(DARK_MODE_CHANGED_BROADCAST));

        popStackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Pop-stack protocol. The activity whose launch URL equals the requested URL
                // rebroadcasts with a minimum index of its own index + 1, and every activity at or
                // above that index finishes. For example, with indices 0 to 3 and index 1
                // matching, 2 and 3 finish while 1 stays. The rebroadcast has no URL extra, so it
                // cannot match again, and without the index extra the minimum is Integer.MAX_VALUE
                // and nothing finishes.
                final Uri url = getIntent().getData();
                // The current activity was opened with a URL
                if (url != null && url.toString().equals(intent.getStringExtra(EXTRA_POP_STACK_UNTIL_URL_KEY))) {
                    // Pop all activities ABOVE the current ones
                    localBroadcastManager.sendBroadcast(new Intent(POP_STACK_BROADCAST_PREFIX + ValriVikActivity.this.stackId)
                            .putExtra(EXTRA_MIN_STACK_INDEX_TO_POP_KEY, getStackIndex() + 1));
                } else if (getStackIndex() >= intent.getIntExtra(EXTRA_MIN_STACK_INDEX_TO_POP_KEY, Integer.MAX_VALUE)) {
                    finish();
                }
            }
        };
        // The action includes the stack id, so only activities of the same stack react to a pop
        // request.
        localBroadcastManager.registerReceiver(popStackReceiver, new IntentFilter(POP_STACK_BROADCAST_PREFIX + this.stackId));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Black status bar for pre-marshmallow devices
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // If this activity is opened with a tracking event, fire it.
        final Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            if (intentExtras.getString(EXTRA_TRACK_EVENT_KEY) != null) {
                GlobalContext.trackEvent(intentExtras.getString(EXTRA_TRACK_EVENT_KEY), intentExtras.getString(EXTRA_TRACK_LABEL_KEY));
            }
        }

        // Basic handler for "directly opening the platform with an external URL"
        if (getIntent().getData() != null && getStackIndex() == 0) {
            if (!(this.getClass() == AppLinkActivity.class)) {
                final Uri url = getIntent().getData();
                // The query is stripped before logging, so only the scheme, host and path are
                // recorded.
                Timber.e(new RuntimeException("external pcscheme url " + url.buildUpon().clearQuery().build().toString()));
                // In the home task, opened plugins are closed before the URL is opened; elsewhere
                // the URL is opened and this activity finishes.
                if (isRunningInHomeTask()) {
                    // We are running in the home task, so we close all opened plugins and open the requested URL
                    openUrl(ClientUriUtils.createPlatformUri(this, null, null, "exitAllPlugins", null));
                    openUrl(url.toString());
                } else {
                    // We are not in the home task, so we just open the URL and close the current activity
                    openUrl(url.toString());
                    finish();
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    private BroadcastReceiver darkModeChangeReceiver;

    private BroadcastReceiver popStackReceiver;

    /**
     * The default interceptor never consumes the back press.
     */
    private Supplier<Boolean> backButtonInterceptor = () -> false;

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in onCreate and must be unregistered here, or the manager
        // keeps the destroyed activity alive.
        localBroadcastManager.unregisterReceiver(darkModeChangeReceiver);
        localBroadcastManager.unregisterReceiver(popStackReceiver);
    }

    private int lastTouchX = 0;
    private int lastTouchY = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN updates the stored point, which getLastClickedView later compares with
        // window coordinates.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = (int) ev.getX();
            lastTouchY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void onAuthResult(Integer resultCode, Intent request, Intent result) {
        // If the result was not successful, behave as if we press "back" on the given activity
        if (resultCode == Activity.RESULT_CANCELED) {
            // This calls the superclass directly, so a cancelled auth result closes the activity
            // without consulting the back button interceptor.
            super.onBackPressed();
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the handlers id
        if (handlersState != null) {
            // Request intents and bundles stored here are saved too, so everything put in them
            // must be storable in instance state.
            outState.putBundle(HANDLERS_SAVEDSTATE_KEY, handlersState);
        }
    }

    public void openSecondFactorDialog(String variant) {
        // An activity that is already finishing does not start an auth screen.
        if (isFinishing()) {
            return;
        }

        // Create an intent for MFAs
        final Intent intent = singletonAuthActivityIntent(SecondFactorActivity.class, variant);
        startActivityForResult(intent, SECOND_FACTOR_REQUESTID_KEY);
    }

    public void openBiometricAuthDialog(String prompt, String variant) {
        if (isFinishing()) {
            return;
        }

        // Create an intent for biometrics
        final Intent intent = singletonAuthActivityIntent(BiometricAuthActivity.class, variant);
        intent.putExtra("reason", prompt);
        startActivityForResult(intent, BIOMETRIC_AUTH_REQUESTID_KEY);
    }

    public void openAuthenticationDialog(String variant) {
        if (isFinishing()) {
            return;
        }

        // Create an intent
        final Intent intent = singletonAuthActivityIntent(LoginActivity.class, variant);
        startActivityForResult(intent, LOGIN_REQUESTID_KEY);
    }

    /**
     * Create a singleton Intent for the authenticator Activity.
     *
     * @return A singleton intent for the authentication activity
     */
    private Intent singletonAuthActivityIntent(Class<? extends ValriVikActivity> activity, String variant) {
        return new Intent(this, activity).putExtra(EXTRA_VARIANT_KEY, variant).putExtra(EXTRA_STACK_INDEX_KEY, getStackIndex() + 1).putExtra(EXTRA_STACK_ID_KEY, stackId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void requestLocationPermission() {
        requestPermissions(null, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUESTID_KEY);
    }

    /**
     * Gets the current variant for the application or for the Activity.
     */
    public String getVariant() {
        final Bundle extras = getIntent().getExtras();
        // A variant passed in extras takes precedence; activities and generic fragments launched
        // from here copy it forward.
        if (extras != null && extras.getString(EXTRA_VARIANT_KEY) != null) {
            return extras.getString(EXTRA_VARIANT_KEY);
        } else {
            return provideVariant();
        }
    }

    /**
     * Gets the index of this activity in its stack
     */
    public int getStackIndex() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An activity launched without an index is treated as the root of its stack.
            return extras.getInt(EXTRA_STACK_INDEX_KEY, 0);
        } else {
            return 0;
        }
    }

    /**
     * Gets the stackId
     */
    public String getStackId() {
        return stackId;
    }

    /**
     * Custom string extractor, falling back to the string without variant
     *
     * @param pluginIdentifier The identifier of the plugin
     * @param variant The variant of the plugin ("null" for no variant)
     * @param resourceName Name of the string resource
     * @return The string, or null if no such resource exists
     */
    public final String getString(String pluginIdentifier, String variant, String resourceName) {
        // Check if the provided string exists in the given variant
        String fullResourceName = PC_STRINGS_PREFIX + pluginIdentifier + "_" + variant + "_" + resourceName;
        // getIdentifier returns 0 when no such resource exists. For example, plugin "map", variant
        // "x" and name "title" look up pc_string_map_x_title, then pc_string_map_null_title. A
        // null variant already yields the "_null_" name in the first lookup, so it is not
        // repeated.
        int id = getResources().getIdentifier(fullResourceName, "string", getPackageName());
        // Revert to default if required
        if (id == 0 && variant != null) {
            fullResourceName = PC_STRINGS_PREFIX + pluginIdentifier + "_null" + "_" + resourceName;
            id = getResources().getIdentifier(fullResourceName, "string", getPackageName());
        }
        // Return the string if found
        return id == 0 ? null : getString(id);
    }

    /**
     * Checks if the task of the current activity is one of the app's tasks.
     */
    public boolean isRunningInHomeTask() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final int id = getTaskId();
        return Stream.of(manager.getAppTasks()).anyMatch(task -> {
            final ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            // Before Q, RecentTaskInfo.id holds the task id; from Q on it is taskId.
            return id == (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? taskInfo.id : taskInfo.taskId);
        });
    }

    @CallSuper
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void setupBackButton(MaterialToolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setNavigationContentDescription(R.string.sdk_back);
        toolbar.setNavigationIcon(ThemeUtils.tintDrawableWithAccent(this, R.drawable.sdk_back));
        // Clicks go through onBackPressed, so the interceptor applies to the toolbar button too.
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
    }

    public void unsetBackButton() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Additional onActivityResult handler stuff
     */
    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Get the request intent from the saved state
        final Intent request = CastUtils.getParcelable(handlersState, REQUESTID_PREFIX + requestCode, Intent.class);

        // Call the handler if there is one registered for the given request id
        final TriConsumer<Integer, Intent, Intent> resultHandler = resultHandlers.get(requestCode);
        if (resultHandler != null) {
            resultHandler.accept(resultCode, request, data);
        }
    }

    /**
     * Setup a GenericCall result handler for the given requestId. Is to be called (at least once) before startGenericCall. A call to this method overrides any previously set handler for the given requestId.
     */
    public void setupResultHandler(String requestId, TriConsumer<Integer, Intent, Intent> resultHandler) {
        // Make sure the requestId is saved in the instance state
        prepareRequestId(requestId);
        // Associate the requestId with the given resultHandler
        resultHandlers.put(handlersState.getInt(requestId), resultHandler);
    }

    /**
     * Additional onRequestPermissionsResult handler stuff
     */
    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Get the request bundle from the saved state
        final Bundle request = handlersState.getBundle(REQUESTID_PREFIX + requestCode);

        // Call the handler if there is one registered for the given request id
        final TriConsumer<Bundle, String[], int[]> resultHandler = permissionHandlers.get(requestCode);
        if (resultHandler != null) {
            resultHandler.accept(request, permissions, grantResults);
        }
    }

    /**
     * Setup a permission request result handler for the given requestId. Is to be called (at least once) before requestPermissions. A call to this method overrides any previously set handler for the given requestId.
     */
    public void setupPermissionHandler(String requestId, TriConsumer<Bundle, String[], int[]> resultHandler) {
        // Make sure the requestId is saved in the instance state
        prepareRequestId(requestId);
        // Associate the requestId with the given resultHandler
        permissionHandlers.put(handlersState.getInt(requestId), resultHandler);
    }

    /**
     * Start the desired intent with the given request bundle for permissions request result acknowledgement identified by the given requestId
     */
    public void requestPermissions(Bundle request, String[] permissions, String requestId) {
        // Get the requestId
        final int requestIdNumber = handlersState.getInt(requestId);
        // Associate the request bundle with the given requestId
        handlersState.putBundle(REQUESTID_PREFIX + requestIdNumber, request);
        // Request the permissions
        ActivityCompat.requestPermissions(this, permissions, requestIdNumber);
    }

    private synchronized void prepareRequestId(String requestId) {
        // Handlers can only be set up after onCreate has created the state bundle.
        if (handlersState == null) {
            throw new IllegalStateException("onCreate should be executed before you can setup any handler");
        }
        // Make sure the requestId is saved in the instance state
        if (!handlersState.containsKey(requestId)) {
            // Request codes are kept to the low 16 bits (0 to 65535) because the support library
            // rejects larger codes in startActivityForResult and requestPermissions. Each key is
            // drawn only once per saved state, so its number stays stable across recreation.
            handlersState.putInt(requestId, rand.nextInt() & 0x0000FFFF);
        }
    }

    /**
     * Start a generic fragment intent
     */
    public void startGenericActivity(Class<? extends ValriVikFragment> fragment, Bundle request, boolean isHeadless, boolean shouldShowOverlay) {
        startActivity(genericActivityIntent(fragment, request, isHeadless, shouldShowOverlay));
    }

    /**
     * Start a generic activity intent
     */
    public void startActivity(Class<? extends ValriVikActivity> activity, Bundle request) {
        // Start the intent
        startActivity(activityIntent(activity, request));
    }

    /**
     * Start a generic fragment intent for the given requestId with the given request bundle and resultHandler
     */
    public void startGenericActivityForResult(Class<? extends ValriVikFragment> fragment, Bundle request, boolean isHeadless, boolean shouldShowOverlay, String requestId) {
        startActivityForResult(genericActivityIntent(fragment, request, isHeadless, shouldShowOverlay), requestId);
    }

    /**
     * Start a generic activity intent for the given requestId with the given request bundle and resultHandler
     */
    public void startActivityForResult(Class<? extends ValriVikActivity> activity, Bundle request, String requestId) {
        // Start the intent
        startActivityForResult(activityIntent(activity, request), requestId);
    }

    /**
     * Start the desired intent with the given request bundle for result acknowledgement identified by the given requestId
     */
    public void startActivityForResult(Intent intent, String requestId) {
        // Get the requestId
        final int requestIdNumber = handlersState.getInt(requestId);
        // Associate the request bundle with the given requestId
        handlersState.putParcelable(REQUESTID_PREFIX + requestIdNumber, intent);
        // Start the intent
        startActivityForResult(intent, requestIdNumber);
    }

    /**
     * Start the resolution dialog for the given error status.
     */
    public void startResolutionForResult(Activity activity, String requestId, ResolvableApiException status, Intent result) {
        // Get the requestId
        final int requestIdNumber = handlersState.getInt(requestId);
        // Associate the request bundle with the given requestId
        handlersState.putParcelable(REQUESTID_PREFIX + requestIdNumber, result);
        try {
            status.startResolutionForResult(activity, requestIdNumber);
        } catch (IntentSender.SendIntentException e) {
            Timber.w(e, "Failed to resolve location error by OS");
        }
    }

    private Intent genericActivityIntent(Class<? extends ValriVikFragment> fragment, Bundle request, boolean isHeadless, boolean shouldShowOverlay) {
        final Intent intent = new Intent(this, shouldShowOverlay ? GenericPopupActivity.class : GenericActivity.class);
        // Overlay requests use GenericPopupActivity; the others use GenericActivity.
        intent.putExtra("FRAGMENT_ARGS_KEY", request);
        intent.putExtra("FRAGMENT_CLASS_KEY", fragment);
        intent.putExtra("IS_HEADLESS_KEY", isHeadless);
        intent.putExtra(EXTRA_VARIANT_KEY, getVariant());
        intent.putExtra(EXTRA_STACK_INDEX_KEY, getStackIndex() + 1);
        intent.putExtra(EXTRA_STACK_ID_KEY, stackId);
        return intent;
    }

    private Intent activityIntent(Class<? extends ValriVikActivity> activity, Bundle request) {
        // Create an intent
        final Intent intent = new Intent(this, activity);
        if (request != null) {
            // Request extras go in first, so the variant, stack index and stack id written
            // afterwards override any keys with the same names.
            intent.putExtras(request);
        }
        intent.putExtra(EXTRA_VARIANT_KEY, getVariant());
        intent.putExtra(EXTRA_STACK_INDEX_KEY, getStackIndex() + 1);
        intent.putExtra(EXTRA_STACK_ID_KEY, stackId);
        return intent;
    }

    public <T extends Parcelable> void setupGenericCallHandler(String requestId, ValriVikFragment.GenericCallHandler<T> handler) {
        setupResultHandler(requestId, handler::onRawResult);
    }

    public <T> void performGenericCall(Class<? extends ValriVikWorker> workerClass, Class<? extends MethodCall<?>> callClass, T request, String requestId, Bundle args) {
        final Bundle genericRequest = new Bundle();
        if (args != null) {
            genericRequest.putAll(args);
        }
        // The request must implement Parcelable, or this cast throws ClassCastException.
        genericRequest.putParcelable("REQUEST_OBJECT", (Parcelable) request);
        genericRequest.putString("WORKER_CLASS", workerClass.getName());
        genericRequest.putString("CALL_CLASS", callClass.getName());
        // Generic calls always run headless in the popup activity.
        startGenericActivityForResult(GenericCallFragment.class, genericRequest, true, true, requestId);
    }

    public boolean openUrl(String url) {
        return ((GlobalContext) getApplicationContext()).openUrl(this, url);
    }

    /**
     * Final so every back press passes through the interceptor first; the interceptor returns true
     * to consume it.
     */
    @CallSuper
    @Override
    public final void onBackPressed() {
        // Let the interceptor consume the back press first
        if (!backButtonInterceptor.get()) {
            super.onBackPressed();
        }
    }

    public void setBackButtonInterceptor(Supplier<Boolean> interceptor) {
        this.backButtonInterceptor = interceptor;
    }

    // Whether the Picasso singleton has already been set up
    private static boolean createdPicasso;

    public Context updateContextWithCurrentLocale(Context context) {
        // Before N this changes the process-wide default locale and the configuration of the given
        // context's resources in place. The same context object is returned on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Grab the user's current locale
            final GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
            final Locale currentLocale = globalContext.getCurrentLocale();

            // Set it as the default
            Locale.setDefault(currentLocale);

            // Get said locale version of the resources
            final Resources resources = context.getResources();
            final Configuration configuration = resources.getConfiguration();
            // Setting the layout direction from the locale keeps right-to-left languages mirrored.
            configuration.setLayoutDirection(currentLocale);
            configuration.locale = currentLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    /**
     * Subclasses override this to supply a variant when none is passed in extras.
     */
    protected String provideVariant() {
        return null;
    }

    private void changeDarkModeIfNeeded() {
        final GlobalContext globalContext = (GlobalContext) getApplicationContext();

        final ThemePreference darkModePreference = globalContext.getModel().getDarkModePref();

        switch (darkModePreference) {
            case LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            case DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            case SYSTEM -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                // With SYSTEM, images cached under the other theme are discarded whenever the
                // system mode differs from the last one recorded.
                if (globalContext.getLastSystemDarkMode() != globalContext.isDark()) {
                    // Invalidate the cache since the previous dark theme was not correct
                    invalidatePicassoCache();
                    globalContext.setLastSystemDarkMode(globalContext.isDark());
                }
            }
            // Any preference value without a case here fails loudly instead of leaving the theme
            // unchanged.
            default -> throw new IllegalStateException("Unexpected value: " + darkModePreference);
        }
    }

    public View getLastClickedView() {
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        final View targetView = findViewAtTouchPosition(rootView);

        // Fall back to an injected helper view when no positioned view was hit
        if (targetView == null || (targetView.getX() == 0 && targetView.getY() == 0)) {
            return injectAndGetViewAtTouchPosition(rootView);
        } else {
            return targetView;
        }
    }


    /**
     * Depth-first, this injects a 40 dp square into the first FrameLayout found, centred on the
     * last touch relative to that frame. If size is 80 px, a touch at (300, 500) in a frame at (0,
     * 100) gives margins left 260 and top 360, so the square spans 260–340 by 360–440. Helper
     * views tagged by an earlier call are removed first.
     */
    private View injectAndGetViewAtTouchPosition(final ViewGroup viewgroup) {
        for (int i = 0; i < viewgroup.getChildCount(); i++) {
            View child = viewgroup.getChildAt(i);
            if (child instanceof FrameLayout) {
                final FrameLayout frameLayout = ((FrameLayout) child);
                for (int j = 0; j < frameLayout.getChildCount(); j++) {
                    View frameChild = frameLayout.getChildAt(j);
                    // Get rid of the previously created views
                    if (CONTEXT_MENU_TOUCH_POSITION_VIEW_TAG.equals(frameChild.getTag())) {
                        frameLayout.removeView(frameChild);
                    }
                }
                // Add a new view at the given position
                final View helperView = new View(this);
                helperView.setTag(CONTEXT_MENU_TOUCH_POSITION_VIEW_TAG);
                final int size = DisplayUtils.dp2px(getResources().getDisplayMetrics().density, 40);
                final double offsetX = lastTouchX - frameLayout.getX();
                final double offsetY = lastTouchY - frameLayout.getY() - 0.5 * size;
                final ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                ((FrameLayout.LayoutParams) layoutParams).setMargins((int) (offsetX - 0.5 * size), (int) offsetY, 0, 0);
                helperView.setLayoutParams(layoutParams);
                frameLayout.addView(helperView);
                return helperView;
            } else if (child instanceof ViewGroup) {
                final View view = injectAndGetViewAtTouchPosition((ViewGroup) child);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Only leaf views are ever returned: the first one, depth-first, whose window rectangle
     * contains the last ACTION_DOWN point. A group is only a path to a shown descendant.
     */
    private View findViewAtTouchPosition(final ViewGroup viewgroup) {
        for (int i = 0; i < viewgroup.getChildCount(); i++) {
            View child = viewgroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                // If the child is a group, grab all the views it contains
                final View view = findViewAtTouchPosition((ViewGroup) child);
                if (view == null || !view.isShown()) {
                    continue;
                }
                return view;
            } else {
                final int[] location = new int[2];
                child.getLocationInWindow(location);

                final Rect viewRect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
                if (viewRect.contains(lastTouchX, lastTouchY)) {
                    return child;
                }
            }
        }
        return null;
    }
}
