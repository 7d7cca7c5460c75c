/*
 * Acts as the Android Application object that starts the app and offers shared services to its
 * screens and plugins. onCreate sets the static instance, logging, the plain and secure models,
 * beacon monitoring, geofences, activity recognition and the user agent, in an order the later
 * steps depend on. Auth helpers map each plugin variant to an auth variant and keep tokens
 * encrypted in the model, with decrypted values cached in memory. openUrl routes every link: it
 * rewrites applinks, handles internal platform paths in handleSpecialUrl, opens web links in a
 * custom tab and dispatches everything else as an intent.
 */
package org.valrivik.platform.android.core;

import android.Manifest;
import android.Manifest.permission;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;
import org.valrivik.platform.android.R;
import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.BiometricAuthError;
import org.valrivik.platform.android.errors.SecondFactorNeededError;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.platform.android.secure.SecureModel;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.utils.ClientUriUtils;
import org.valrivik.platform.android.utils.CollectionUtils;
import org.valrivik.platform.android.utils.ListUtils;
import org.valrivik.platform.android.utils.MoreCollectors;
import org.valrivik.platform.android.utils.PlatformUri;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.authentication.thrift.AuthStatusCode;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;
import org.valrivik.plugin.authentication.thrift.AuthenticationServiceClient;
import org.valrivik.plugin.beacons.android.BeaconsListener;
import org.valrivik.plugin.beacons.android.BeaconsUtils;
import org.valrivik.plugin.beacons.android.DetectedActivityReceiver;
import org.valrivik.plugin.beacons.android.GeofenceBroadcastReceiver;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;

import timber.log.Timber;

/**
 * Only one instance exists per process. onCreate stores it in a static field, so static helpers
 * such as get() and isApplink work only after the application has been created.
 */
public class GlobalContext extends MultiDexApplication {

    public static final String GA_CATEG_EVENT = "UserAction"; // e.g. clicks, page views, ...
    public static final String GA_CATEG_OTHER = "Other"; // e.g. created alarms, time, ...
    /**
     * Filled once by setupAuthVariants from a string resource. A lookup with a variant that is not
     * listed, or with null, returns null, so all such variants share the tokens and username
     * stored under the null key.
     */
    public static final Map<String, String> AUTH_VARIANT_MAPPING = new HashMap<>();
    /**
     * Starts as the bare name and is replaced in onCreate by getUserAgent once resources and the
     * WebView are available. Code that reads it earlier sees only the short value.
     */
    public static String USER_AGENT = "ValriVik";
    /**
     * Assigned as the first step of onCreate and never cleared. It is null before the application
     * object is created.
     */
    private static GlobalContext instance;

    /** Model */
    private SecureModel sModel;
    /**
     * Plain model that holds settings and the encrypted token strings. sModel wraps it and does
     * the encryption, so onCreate creates both together.
     */
    private GlobalModel mModel;

    /** Decrypted session IDs per auth variant */
    private final Map<String, String> sessionIdCache = new HashMap<>();

    /** Second factor code per auth variant, sent along with the silent authentication */
    private final Map<String, String> secondFactor = new HashMap<>();

    /** Cached decrypted event tickets */
    private Set<String> eventTicketsCache = null;

    /**
     * Location-service clients and the broadcasts they fire. All four are created in onCreate
     * before updateActivityDetection and addGeofences use them.
     */
    private GeofencingClient geofencingClient;
    private ActivityRecognitionClient activityRecognitionClient;
    /**
     * Both PendingIntents use request code 0 but target different receiver classes, so Android
     * keeps them as separate intents.
     */
    private PendingIntent geofencePendingIntent;
    private PendingIntent detectedActivityPendingIntent;

    /**
     * Holds the dark-mode state that isDark gave at startup, later changed through
     * setLastSystemDarkMode.
     */
    private boolean lastAppliedTheme;
    /**
     * Stays null until onCreate assigns it, and hasScreenLock checks for that.
     */
    private KeyguardManager keyguardManager;
    private DisplayMetrics systemDisplayMetrics;
    private LocationManager locationManager;
    private BeaconManager beaconManager;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Storage instances keyed by class name plus parameters. They are held softly, so the garbage
     * collector may drop them under memory pressure, and createOrGetStorage then builds a fresh
     * one.
     */
    private final Map<String, SoftReference<ValriVikStorage>> storages = new HashMap<>();

    /**
     * Called with the result of a location permission request started by
     * '/requestLocationAuthorization'.
     */
    public BiConsumer<Context, Boolean> onLocationPermissionResult = (Context context, Boolean success) ->
            Timber.e(new RuntimeException("onLocationPermissionResult was not assigned"));

    /**
     * Later steps read state that earlier ones build, so the order matters. The models must exist
     * before isDark, the BLE region list and the activity-detection setting are read, and the
     * pending intents must exist before geofences and activity updates are registered.
     */
    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that anything calling GlobalContext.get() during
        // startup already sees this instance.
        instance = this;
        super.onCreate();

        // Loads the time-zone data that the date-time backport needs before any code uses it.
        AndroidThreeTen.init(this);

        // Crash collection and the log tree both follow isDebugBuild. Debug builds log to logcat
        // through DebugTree; other builds send breadcrumbs and errors to Crashlytics through
        // CrashReportingTree.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!isDebugBuild());
        if (isDebugBuild()) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new CrashReportingTree());
        }

        // SecureModel takes the plain model as an argument, so it must be built second.
        mModel = new GlobalModel(this);
        sModel = new SecureModel(this, mModel);

        // Reads the theme preference from mModel, which is why it comes after the models.
        lastAppliedTheme = isDark();

        // The default parsers are cleared so that only the single layout added below is used to
        // recognise beacon frames.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // One listener receives the monitoring events for every region. Monitoring is started
        // again for each region saved in the model, so regions added in earlier sessions are
        // watched after a restart.
        BeaconsListener beaconsListener = new BeaconsListener(this);
        beaconManager.addMonitorNotifier(beaconsListener);
        for (BeaconRegion beaconRegion : mModel.getBleRegions()) {
            Region region = BeaconsUtils.transformBleRegion(beaconRegion);
            beaconManager.startMonitoring(region);
        }

        geofencingClient = LocationServices.getGeofencingClient(this);
        activityRecognitionClient = ActivityRecognition.getClient(this);
        // On Android 12 (API 31) and later a mutability flag is mandatory. FLAG_MUTABLE lets the
        // location services add their result extras, and FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent while replacing its extras.
        geofencePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        detectedActivityPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DetectedActivityReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        // Needs activityRecognitionClient, detectedActivityPendingIntent and mModel, all of which
        // are set above.
        updateActivityDetection();

        // Registers geofences for the saved regions only if fine location is already granted.
        // Otherwise nothing is registered here, and only a later addGeoRegion call can register
        // any.
        addGeofences(mModel.getGeoRegions());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Uses the system resources, so the metrics describe the physical screen regardless of
        // app-level configuration overrides.
        systemDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        FirebaseAnalyticsTracker.getInstance().start(getApplicationContext());

        // Set this now, after resources are available.
        USER_AGENT = getUserAgent();

        // Must run before any auth helper is called, because all of them look up
        // AUTH_VARIANT_MAPPING.
        setupAuthVariants();

        // Every install subscribes to the shared push topic on each launch.
        FirebaseMessaging.getInstance().subscribeToTopic("global");

        // Called last, once the models and USER_AGENT are ready.
        ValriVikHttpClient.get(this);
    }

    /** Gives access to the application instance. */
    public static GlobalContext get() {
        // Returns null if it is called before onCreate has run.
        return instance;
    }

    /**
     * The getter and setter only store the flag; nothing in this class reapplies a theme when it
     * changes.
     */
    public boolean getLastSystemDarkMode() {
        return lastAppliedTheme;
    }

    public void setLastSystemDarkMode(boolean lastAppliedTheme) {
        this.lastAppliedTheme = lastAppliedTheme;
    }

    /**
     * Saves the region first and then starts monitoring it. removeBleRegion mirrors this by
     * stopping monitoring of a region built the same way.
     */
    public void addBleRegion(BeaconRegion reg) {
        mModel.addBleRegion(reg);
        beaconManager.startMonitoring(BeaconsUtils.transformBleRegion(reg));
    }

    public void removeBleRegion(BeaconRegion reg) {
        mModel.removeBleRegion(reg);
        beaconManager.stopMonitoring(BeaconsUtils.transformBleRegion(reg));
    }

    /**
     * Saves the region and registers it as a single geofence. A region without a center or radius
     * is stored but not watched.
     */
    public void addGeoRegion(BeaconRegion reg) {
        mModel.addGeoRegion(reg);
        addGeofences(Collections.singletonList(reg));
    }

    /** Watches the regions that have a center and radius, when location is allowed. */
    private void addGeofences(List<BeaconRegion> regions) {
        // Without fine location permission the request is silently skipped, and
        // geofencePendingIntent never fires for these regions.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GeofencingRequest geofencingRequest = getGeofencingRequest(regions);
            if (geofencingRequest != null) {
                // A null request means that no region had a center and radius, so there is nothing
                // to register.
                geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);
            }
        }
    }

    public void removeGeoRegion(BeaconRegion reg) {
        mModel.removeGeoRegion(reg);
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Geofences were registered with the region id as their request id, so removing by the
            // same id targets the matching fence.
            geofencingClient.removeGeofences(Collections.singletonList(reg.id));
        }
    }

    /**
     * Return computed/raw metrics data about the screen.
     */
    public DisplayMetrics getSystemDisplayMetrics() {
        return systemDisplayMetrics;
    }

    /**
     * User settings and other data points.
     */
    public GlobalModel getModel() {
        return mModel;
    }

    public SecureModel getSecureModel() {
        return sModel;
    }

    /** Gets the application's version name. */
    public String getAppVersion() {
        try {
            // Flag 0 asks for no extra package details. On NameNotFoundException null is returned,
            // and getUserAgent then renders it as "ValriVik/null".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return null;
        }
    }

    /** Gets the device ID given by Settings.Secure. */
    public String getAndroidId() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Gets "manufacturer model". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model string already starts with it. MANUFACTURER
        // "Foo" with MODEL "Foo X1" gives "Foo X1", and with MODEL "X1" it gives "Foo X1". The
        // check is case-sensitive.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /** Whether screen readers (e.g. Talk Back) are enabled. */
    public boolean voiceOverEnabled() {
        // Returns true only if accessibility is on and at least one enabled service gives spoken
        // feedback. A missing manager, or services without speech, give false.
        boolean enabled = false;
        AccessibilityManager am = (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if(am != null && am.isEnabled()) {
            // Look for enabled services that give spoken feedback.
            List<AccessibilityServiceInfo> accessibilityServices =
                am.getEnabledAccessibilityServiceList( AccessibilityServiceInfo.FEEDBACK_SPOKEN);

            enabled = !accessibilityServices.isEmpty();
        }
        return enabled;
    }

    /** Builds the app's UserAgent. */
    public String getUserAgent() {
        String webViewUA;
        // Built as "ValriVik/" plus the version name, then a space and the WebView's default
        // user-agent string. If creating the WebView throws, only the first part is returned.
        String ua = "ValriVik/" + getAppVersion();
        try {
            // A WebView must be created on the main thread; onCreate, which calls this method,
            // runs there.
            WebView webview = new WebView(getApplicationContext());
            WebSettings webSettings = webview.getSettings();
            webViewUA = webSettings.getUserAgentString();
            ua += " " + webViewUA;
        } catch (Exception e) {
            Timber.e(e, "Could not get the user agent from the web view");
        }
        return ua;
    }

    /**
     * Gets a string from a JSON coming from the back.
     * Normally, all the structure we're interested is something of the form:
     * { "default":"some text", "en":"some more text", "fr":"etc." }
     * So it can be simplified down to some string.
     */
    public String getLocalizedStringFromJsonObject(JSONObject obj) throws JSONException {
        // Only the language part is used. With a current locale of fr_CH the key "fr" is tried,
        // then "default"; if neither exists, getString throws JSONException to the caller.
        String locale = getCurrentLocale().getLanguage(); // e.g. en
        if (obj.has(locale)) {
            return obj.getString(locale);
        } else {
            return obj.getString("default");
        }
    }

    /**
     * Returns a Locale object, always with language and country defined
     */
    public Locale getCurrentLocale() {
        // Starts from the first system locale rather than the app locale, so the country always
        // comes from the device settings.
        Locale systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);

        // Unless 'auto' is chosen, use the chosen language with the system country
        String locale = getLanguageLocale();
        // With system locale fr_CH and chosen language "de" the result is de_CH; with "auto" fr_CH
        // is returned unchanged.
        if (!"auto".equals(locale)) {
            systemLocale = new Locale(locale, systemLocale.getCountry());
        }

        return systemLocale;
    }

    public String getLanguageLocale() {
        // From API 24 the per-app locale list in AppCompatDelegate decides: an empty list means
        // "auto", otherwise the first entry's language code is used. Older devices read the value
        // saved in the model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return AppCompatDelegate.getApplicationLocales().isEmpty() ? "auto" : AppCompatDelegate.getApplicationLocales().get(0).getLanguage();
        } else {
            return mModel.getLanguageLocale();
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        // API 33+ checks only the notification runtime permission. API 26-32 require notifications
        // to be on for the app and no channel set to IMPORTANCE_NONE, so a single muted channel
        // gives false. Older versions rely on the compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }
            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public DecimalFormat getMoneyFormatter() {
        // Builds a new formatter on each call, using the current locale's symbols. The pattern
        // forces two decimals and groups of three, so 1234567.5 prints as 1,234,567.50 with an
        // English locale.
        DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance(getCurrentLocale());
        f.applyPattern("#,###,##0.00");
        return f;
    }

    /**
     * Gets an existing, or creates a new ValriVikStorage.
     */
    public static synchronized <T extends ValriVikStorage> T createOrGetStorage(
        ValriVikActivity activity, Class<T> clazz) {
        // All overloads are static synchronized, so lookups and creation share the class lock and
        // two callers never build the same storage twice. This overload passes a fresh empty
        // Bundle, so only the variant is added to it.
        return createOrGetStorage(activity, clazz, new Bundle());
    }

    /**
     * Gets an existing, or creates a new ValriVikStorage.
     */
    public static synchronized <T extends ValriVikStorage> T createOrGetStorage(
        ValriVikActivity activity, Class<T> clazz, Bundle params) {
        // Takes the variant from the activity; a null variant adds no key to the parameters.
        return createOrGetStorage(activity, activity.getVariant(), clazz, params);
    }

    /**
     * Gets an existing, or creates a new ValriVikStorage.
     */
    public static synchronized <T extends ValriVikStorage> T createOrGetStorage(
        Context context, String variant, Class<T> clazz, Bundle params) {

        // Works with any context by going through its application context, which must be this
        // class or the cast fails.
        GlobalContext globalContext = (GlobalContext) context.getApplicationContext();

        // Merge variant key with other parameters
        if (variant != null) {
            // Changes the caller's Bundle, so the variant becomes part of both the cache key and
            // the parameters handed to init.
            params.putString("ARG_VARIANT_KEY", variant);
        }

        // Compute storage key
        String key = clazz.getName() + "-" + params.toString();

        // Try to get existing instance
        SoftReference<ValriVikStorage> existingStorage = globalContext.storages.get(key);
        // The key is the class name, a dash and Bundle.toString(), so two requests share a storage
        // only when their bundles print the same contents, such as the same class and
        // ARG_VARIANT_KEY. A cleared soft reference yields null, and a new storage is then
        // created.
        T storage = existingStorage == null ? null : (T) existingStorage.get();

        // Create new instance
        if (storage == null) {
            try {
                // Requires a public no-argument constructor, and reflection failures are rethrown
                // unchecked. init runs before the instance is cached, so an init that throws
                // leaves nothing stored.
                storage = clazz.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            storage.init(globalContext, params);
            // Save as a soft reference
            globalContext.storages.put(key, new SoftReference<>(storage));
        }

        return storage;
    }

    /**
     * Maps each auth variant listed in the 'pc_string_dashboard_null_enabled_auth_variants'
     * resource (comma-separated, "null" skipped) to itself.
     */
    private void setupAuthVariants() {
        String variantString;
        int stringId =
            getResources().getIdentifier("pc_string_dashboard_null_enabled_auth_variants",
                "string", getPackageName());
        // A resource id of 0 means the string is absent. The mapping then stays empty and every
        // variant maps to null.
        if (stringId != 0) {
            variantString = getString(stringId);
        } else {
            return;
        }

        // Entries are split on commas without trimming, so "a, b" would register " b" with its
        // leading space. The literal entry "null" is skipped: "null,news,pay" maps news and pay to
        // themselves.
        for (String variant : variantString.split(",")) {
            if (!"null".equals(variant)) {
                AUTH_VARIANT_MAPPING.put(variant, variant);
            }
        }
    }

    public void setPushNotifToken(String token) {
        mModel.setPushNotifToken(token);
    }

    public String getPushNotifToken() {
        return mModel.getPushNotifToken();
    }

    /**
     * Gets the suggested external files folder, and falls back to the application files folder.
     * I.e. never returns null.
     *
     * @param type The type of files directory, may be null.
     * @return An absolute path.
     */
    public File getExternalFilesDirIfPossible(String type) {
        // Index 0 is the primary external storage, which is null when it is not currently
        // available, so the internal files folder is used instead.
        File[] dirs = ContextCompat.getExternalFilesDirs(this, type);
        if (dirs[0] != null) {
            return dirs[0]; // Primary external storage
        } else {
            return getFilesDir(); // Returns absolute path.
        }
    }

    /**
     * Gets the suggested external cache folder, and falls back to the application cache folder.
     * I.e. never returns null.
     *
     * @return An absolute path.
     */
    public File getExternalCacheDirIfPossible() {
        // Uses the same primary-or-internal fallback as getExternalFilesDirIfPossible, for the
        // cache folder.
        File dir = ContextCompat.getExternalCacheDirs(this)[0];
        if (dir != null) {
            return dir; // Primary external storage
        } else {
            return getCacheDir(); // Returns absolute path.
        }
    }

    /**
     * Finalizes the authentication cycle. Caches tokens, and updates necessary models.
     * Should be call when plugin receives a successful callback of an interactive sign-in activity.
     *
     * @param variant Plugin variant, may be null for a single login setup (i.e. one that requires
     *                only a single portal login).
     * @param sessionId The new session key.
     * @param refreshToken The long-lived key used to renew the session.
     */
    public void interactiveAuthFinished(String variant, String sessionId, String refreshToken) {
        // Push the screen-lock state into the model
        setScreenLockStateAtLogin(variant, hasScreenLock());

        // Direct call into setAuthTokens, results in saving stuff in the model.
        setAuthTokens(variant, sessionId, refreshToken);
    }

    /**
     * Performs a synchronous silent authentication.
     *
     * Should only be used by plugins in their services, and calls are expected to be synchronous (i.e. be calling
     * this method from within a plugin's worker thread).
     *
     * Models get updated if necessary in this function.
     *
     * In case of a 'bad' session (invalid session). Tokens get cleared, and the model gets updated to signal to plugins
     * that they need to go through a interactive login again.
     *
     * If the error was a network error, the username and the session tokens are kept.
     *
     * The special scope BIOMETRIC_VALIDATION cannot be renewed silently, so it always fails with
     * [AuthenticationError] or [BiometricAuthError].
     *
     * @throws  IOException This should be expected, as it would occur if the Thrift connection is not successful.
     * @throws  AuthenticationError if the session needs to be reestablished.
     * @throws  BiometricAuthError if the user needs to be asked for biometric authorization
     * @throws  SecondFactorNeededError if a [secondFactor] needs to be asked for the user
     */
    public synchronized void performSilentAuth(
        String variant,
        Consumer<Call> thriftCallConsumer,
        ServerHeaderCapturer headers) throws IOException {

        // Special 'scope' that cannot be renewed silently, the user has to be asked again.
        if ("BIOMETRIC_VALIDATION".equals(headers.getAuthScope())) {
            // For example, if at login the device had no screen lock (false was stored) and a lock
            // has been set since, a full login is forced. In every other case the caller is asked
            // for biometric confirmation with the server's reason.
            if (hasScreenLock() && !getScreenLockStateAtLogin(variant)) {
                // Same AuthenticationError as AuthStatusCode.INVALID_SESSION
                throw new AuthenticationError();
            } else {
                throw new BiometricAuthError(headers.getAuthReason());
            }
        }

        // Access the decrypted tokens to make a refresh call to the server.
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        // The method is synchronized on this instance, so worker threads refresh one at a time and
        // each sees the tokens the previous call saved. The tokens are read under the auth
        // variant, while setAuthTokens below gets the raw variant and maps it to the same key. The
        // second-factor lookup may be null when no code was set.
        String refreshToken = getRefreshToken(authVariant);

        // No refresh token in the devices so don't become spammy and reach out to the Internet.
        // Again, this will be caught higher up the chain and we'll display UI to log-in.
        if (refreshToken == null) {
            throw new AuthenticationError();
        }

        // Make the scope renewal call.
        AuthenticationScopeResponse authResponse = ObservableThriftCall.executeThriftCall(
                this, new AuthenticationServiceClient.GetSessionForScopeCall(
                        new AuthenticationScopeRequest.Builder()
                            .scope(headers.getAuthScope()).refreshToken(refreshToken)
                            .secondFactor(secondFactor.get(authVariant)).build(),
                        ValriVikWorker.getDummyCallback()),
                new ThriftRequestInfo() {
                    // Marks the call as a request of the authentication plugin under the resolved
                    // auth variant.
                    @Override
                    public String variant() {
                        return authVariant;
                    }

                    @Override
                    public String pluginId() {
                        return "authentication";
                    }
                },
                thriftCallConsumer
        );

        // Depending on the authentication state, handle the models properly. Also, bubble up the
        // exception if the interactive dance needs to be done again.
        if (authResponse.statusCode == AuthStatusCode.NETWORK_ERROR) {
            // Network error makes an IOException that will not be caught and handled, so the default
            // error handling will occur.
            throw new IOException("The auth server failed");

        } else if (authResponse.statusCode == AuthStatusCode.INVALID_SESSION) {
            // Clear the tokens in the model, so that no silent auth is tried again from this device
            // (until a success interactive login occurs).
            setAuthTokens(variant, null, null);

            // This exception is caught higher up the chain and will do the interactive call properly.
            throw new AuthenticationError();

        } else if (authResponse.statusCode == AuthStatusCode.SECOND_FACTOR_REQUIRED) {
            // The stored tokens are kept in this case, so after setSecondFactor a later call can
            // retry with the code.
            throw new SecondFactorNeededError();

        } else {
            // The session ID will probably change, so update the tokens in the model.
            setAuthTokens(variant, authResponse.sessionId, authResponse.refreshToken);
        }
    }

    /**
     * Sets the authentication tokens in the model.
     *
     * @param variant Plugin variant, may be null.
     * @param sessionId Session ID key.
     * @param refreshToken Token to be used to renew the session.
     */
    public void setAuthTokens(String variant, String sessionId, String refreshToken) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        // A null sessionId or refreshToken is stored as null rather than encrypted, which is how
        // INVALID_SESSION wipes both tokens.
        String encryptedSessionId = sessionId == null ? null : sModel.encrypt(sessionId);
        String encryptedRefreshToken = refreshToken == null ? null : sModel.encrypt(refreshToken);
        // Drops the cached plaintext so that the next getSessionId decrypts the newly stored
        // value.
        sessionIdCache.put(authVariant, null);
        mModel.setSessionId(encryptedSessionId, authVariant);
        mModel.setRefreshToken(encryptedRefreshToken, authVariant);
        // Every token change also sends the dashboard a refreshWidget plugin URI through openUrl.
        // With the application context no stack extras are attached.
        openUrl(getApplicationContext(),
            ClientUriUtils.createPluginUri(getApplicationContext(), "dashboard", null, "refreshWidget", null));
    }

    /**
     * Sets new session ID, keeping the current refresh token.
     * @param variant Plugin variant, may be null.
     * @param sessionId Session ID key.
     */
    public void updateSessionId(String variant, String sessionId) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        // Reads the current refresh token and stores it again, re-encrypted, alongside the new
        // session. If none is stored, the refresh token stays null.
        setAuthTokens(variant, sessionId, getRefreshToken(authVariant));
    }

    /**
     * Gets the decrypted refresh token from the model
     *
     * @param authVariant auth variant of the refresh token
     * @return the decrypted refresh token, or null
     */
    public String getRefreshToken(String authVariant) {
        String refreshToken = mModel.getRefreshToken(authVariant);
        // Decrypted on every call; unlike the session ID, it is not cached.
        return refreshToken == null ? null : sModel.decrypt(refreshToken);
    }

    /**
     * Gets a plugin variant's session ID.
     *
     * @param variant Plugin variant, may be null.
     * @return The decrypted session ID, which may be null.
     */
    public String getSessionId(String variant) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        String cached = sessionIdCache.get(authVariant);
        // A cached null counts as a miss, so a variant with no stored session reads the model
        // again on every call.
        if (cached != null) {
            return cached;
        }
        String encrypted = mModel.getSessionId(authVariant);
        String decrypted = encrypted == null ? null : sModel.decrypt(encrypted);
        sessionIdCache.put(authVariant, decrypted);
        return decrypted;
    }

    /**
     * Sets a plugin variant's username.
     *
     * @param variant Plugin variant, may be null.
     * @param username Username of the variant
     */
    public void setUsername(String variant, String username) {
        // Like the tokens, the username is stored under the mapped auth variant, so all unmapped
        // variants share one username.
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        mModel.setUsername(username, authVariant);
    }

    /**
     * Gets a plugin variant's username.
     * @return  The username, which may be null.
     */
    public String getUsername(String variant) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        return mModel.getUsername(authVariant);
    }

    /**
     * Sets the screen-lock at the time of login.
     * */
    public void setScreenLockStateAtLogin(String variant, boolean screenLockMode) {
        // Stored per auth variant so that performSilentAuth can compare it with hasScreenLock
        // during a later BIOMETRIC_VALIDATION request.
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        mModel.setScreenLockStateAtLogin(screenLockMode, authVariant);
    }

    /** Gets the screen-lock at the time of login. */
    public boolean getScreenLockStateAtLogin(String variant) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        return mModel.getScreenLockStateAtLogin(authVariant);
    }

    /** Sets the event tickets, stored encrypted. */
    public void setEventTickets(Set<String> eventTickets) {
        // Each ticket is encrypted separately into a new set, and null clears the stored tickets.
        // The cache is reset so that getEventTickets reloads.
        Set<String> encrypted = eventTickets == null ? null : Stream.of(eventTickets).map(sModel::encrypt).collect(Collectors.toSet());
        eventTicketsCache = null;
        mModel.setEventTickets(encrypted);
    }

    /**
     * Gets the decrypted event tickets, or null if there are none.
     */
    public Set<String> getEventTickets() {
        // Only a non-null cache returns early, so a null result is computed again on every call.
        if (eventTicketsCache != null) {
            return eventTicketsCache;
        }
        Set<String> encrypted = mModel.getEventTickets();
        // Entries that decrypt to null are dropped, and an empty result goes through
        // treatEmptyAsNull, so callers get null instead of an empty set.
        Set<String> decrypted = encrypted == null ? null :
            CollectionUtils.treatEmptyAsNull(Stream.of(encrypted)
                    .map(sModel::decrypt).filter(ticket -> ticket != null).collect(Collectors.toSet()));
        eventTicketsCache = decrypted;
        return decrypted;
    }

    /**
     * SDK dependant way to know if there is a locking mechanism of the screen.
     */
    public boolean hasScreenLock() {
        boolean hasScreenLock = false;

        // From API 23 isDeviceSecure is used, API 21-22 use isKeyguardSecure, and earlier versions
        // always report no lock. A null keyguardManager, as before onCreate, also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Available from API 23 (Marshmallow).
            hasScreenLock = keyguardManager != null && keyguardManager.isDeviceSecure();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available from API 21 (Lollipop).
            if (keyguardManager != null) {
                hasScreenLock = keyguardManager.isKeyguardSecure();
            }
        } else {
            hasScreenLock = false;
        }

        return hasScreenLock;
    }

    public boolean isDebugBuild() {
        // Returns false here, so onCreate always enables Crashlytics collection and plants
        // CrashReportingTree.
        return false;
    }

    public Location getLastKnownLocation() {
        // Without fine location permission null is returned, because the location lookup would
        // throw a SecurityException. The passive provider only returns a fix that was already
        // obtained and requests no new one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            // Note: location may be null if there is not already a location cached
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
    }

    /**
     * The global overload for opening intents through actions.
     *
     * @param context   A UI context (required because we could start an activity). Remember to pass
     *                  the Fragment itself as it is a ContextWrapper.
     * @param url       An action, e.g. http(s)://, mailto:name@example.com.
     * @return          True if the intent was sent, false otherwise.
     */
    public boolean openUrl(Context context, String url) {
        // The routing order matters: applinks are rewritten first, then payment intent fragments,
        // andThenUrl scheduling, internal special paths, web links and finally generic intents.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (isApplink(uri)) {
            // Recursive call. A malformed applink rewrites to null, which the null check above
            // turns into false.
            return openUrl(context, applinkToPcScheme(uri));
        }

        // Handle open in TWINT fragment
        String fragment = uri.getFragment();
        if (fragment != null && fragment.startsWith("Intent;") && fragment.endsWith(";end") &&
            "intent".equals(uri.getScheme()) && "payment".equals(uri.getAuthority())) {

            Map<String, String> data = StringUtils.getMapFromString(fragment, ";", "=");
            if ("twint".equals(data.get("scheme")) && "ch.twint.action.TWINT_PAYMENT".equals(data.get("action"))) {
                // Open TWINT payment
                Intent twintIntent = new Intent();
                twintIntent.setAction("ch.twint.action.TWINT_PAYMENT");
                twintIntent.setData(Uri.parse("twint://payment"));
                twintIntent.putExtra("code", data.get("S.code"));
                try {
                    context.startActivity(twintIntent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the payment, e.g. TWINT is not installed. Display a message
                    // and report it.
                    String showTextUri = ClientUriUtils.createPlatformUri(context,
                        null,
                        null,
                        "showText",
                        Collections.singletonMap("text", getString(R.string.sdk_download_twint)));

                    // A showText platform URI tells the user about the missing app and the failure
                    // is logged. true is still returned because the link was consumed.
                    openUrl(context, showTextUri);
                    Timber.e(new RuntimeException("No Twint app"));
                }

                return true;

            } // else fall-through
        }

        // The follow-up URL is posted to the main looper, so it opens only after this call has
        // finished dispatching the current URI. It runs in addition to whatever the rest of this
        // method does.
        if (getString(R.string.pc_scheme).equals(uri.getScheme()) && uri.getQueryParameter("andThenUrl") != null) {
            // Dear developer, please make sure that you're not opening the current path when
            // using andThenUrl, because you'll create an infinite loop.
            new Handler(context.getMainLooper()).post(() ->
                openUrl(context, uri.getQueryParameter("andThenUrl")));
        }

        // Only pc-scheme URIs on the two platform authorities are tried as special URLs. If
        // handleSpecialUrl returns false, the URI falls through to normal intent dispatch.
        if (getString(R.string.pc_scheme).equals(uri.getScheme()) &&
                ("valrivik.org".equals(uri.getAuthority()) ||
                "platform.valrivik.org".equals(uri.getAuthority())) &&
                handleSpecialUrl(context, uri)) {
            // A special internal URL handled by the GlobalContext, nothing else to do here.
            return true;
        }


        // Web links always report success, because openUsingChromeTab handles a missing custom-tab
        // browser itself.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            openUsingChromeTab(context, uri);

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The opened activity gets the next stack index and the same stack id; a screen at
            // index 2 opens one at index 3.
            if (context instanceof ValriVikActivity) {
                // Pass the stack position on to the opened activity.
                ValriVikActivity activity = (ValriVikActivity) context;
                intent.putExtra("STACK_INDEX", activity.getStackIndex() + 1);
                intent.putExtra("STACK_ID", activity.getStackId());
            }

            if (getString(R.string.pc_scheme).equals(uri.getScheme())) {
                // createStack swaps in a Trampoline intent that carries only the URI string,
                // without the stack extras set above. The query is rebuilt without createStack and
                // keeps repeated values, so ?a=1&createStack&a=2 becomes ?a=1&a=2.
                if (uri.getQueryParameter("createStack") != null) {
                    // Start the Trampoline Activity to launch the intent in a new task.
                    intent = new Intent(context, Trampoline.class);

                    // Make a copy of the query string that does not contain ?createStack=
                    Uri.Builder builder = uri.buildUpon().clearQuery();
                    for (String name : uri.getQueryParameterNames()) {
                        if ("createStack".equals(name)) {
                            continue;
                        }
                        for (String value : uri.getQueryParameters(name)) {
                            builder.appendQueryParameter(name, value);
                        }
                    }

                    // Set the URI to open as a String.
                    intent.putExtra("EXTRA_OPENURL_KEY", builder.build().toString());

                    // Launch in a new, cleared task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK together with CLEAR_TASK starts the trampoline in a fresh task and
                    // removes any activities already in that task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }

            if (getString(R.string.pc_scheme).equals(uri.getScheme()) &&
                uri.getQueryParameter("clearTop") != null) {
                // clearTop finishes the activities above an existing instance of the target. With
                // SINGLE_TOP, that existing instance receives the intent instead of being
                // recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }


            PackageManager manager = getPackageManager();
            List<ResolveInfo> activities = null;
            List<ResolveInfo> receivers = null;

            // Setting the package stops internal links from being resolved by other apps.
            if (getString(R.string.pc_scheme).equals(uri.getScheme())) {
                // Internal platform-related intents should be targeted at the application
                intent.setPackage(getPackageName());
            }

            // Activities are preferred. Only if none matches are broadcast receivers tried, and
            // receivers must hold the app's SECURE_BROADCAST permission to get the broadcast.
            activities = ListUtils.treatNullAsEmpty(manager.queryIntentActivities(intent, 0));
            if (!activities.isEmpty()) {
                context.startActivity(intent);
                return true;
            }

            receivers = ListUtils.treatNullAsEmpty(manager.queryBroadcastReceivers(intent, 0));
            if (!receivers.isEmpty()) {
                context.sendBroadcast(intent, getPackageName() + ".permission.SECURE_BROADCAST");
                return true;
            }

            // Nothing could handle the URI, so it is logged and false is returned, letting callers
            // such as /openApp try another URL.
            Timber.e(new RuntimeException(String.format("Could not open: %s", url)));
            return false;
        }

        return true;
    }

    /**
     * Special URLs.
     */
    private boolean handleSpecialUrl(Context context, Uri uri) {
        // Each branch returns true once its path matches, even when it can only log a problem, so
        // a matched URI is never dispatched as an intent. false means the path is unknown.
        if ("/exitAllPlugins".equals(uri.getPath())) {
            if (context instanceof ValriVikActivity) {
                ValriVikActivity activity = ((ValriVikActivity)context);
                // Finishes this activity and those below it in its task, then opens the
                // dashboard's show URI from the finishing activity.
                activity.finishAffinity();

                activity.openUrl(ClientUriUtils.createPluginUri(
                    activity, "dashboard", null, "show", null));
            } else {
                Timber.e(new RuntimeException("Not a ValriVikActivity?!"));
            }
            return true;
        }

        if ("/doNothing".equals(uri.getPath())) {
            return true;
        }

        if ("/popStack".equals(uri.getPath())) {
            if (context instanceof ValriVikActivity) {
                String n = uri.getQueryParameter("n");
                String untilUrl = uri.getQueryParameter("untilUrl");

                ValriVikActivity activity = (ValriVikActivity)context;
                String stackId = activity.getStackId();

                if (n != null) {
                    // n counts how many entries to pop from the top: stack index 5 with n=2 sends
                    // 4. A non-numeric n makes parseInt throw NumberFormatException.
                    int minStackIndex = activity.getStackIndex() - Integer.parseInt(n) + 1;
                    // The action name includes the stack id, so only listeners of the same stack
                    // receive the broadcast.
                    localBroadcastManager.sendBroadcast(new Intent("POP_STACK_BROADCAST_" + stackId).
                            putExtra("MIN_STACK_INDEX_TO_POP", minStackIndex)
                    );
                } else if (untilUrl != null) {
                    // untilUrl is used only when n is absent.
                    localBroadcastManager.sendBroadcast(new Intent("POP_STACK_BROADCAST_" + stackId).
                            putExtra("POP_STACK_UNTIL_URL", untilUrl)
                    );
                } else {
                    Timber.e(new RuntimeException(String.format("Weird popStack uri %s", uri)));
                }
            } else {
                Timber.e(new RuntimeException("Not a ValriVikActivity?!"));
            }
            return true;
        }

        if ("/share".equals(uri.getPath())) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The decoded text query parameter becomes EXTRA_TEXT of a plain-text ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text"));
            sendIntent.setType("text/plain");
            context.startActivity(sendIntent);

            return true;
        }

        if ("/showText".equals(uri.getPath())) {
            if (context instanceof ValriVikActivity) {
                Bundle argBundle = new Bundle();
                // Title and message come straight from the query parameters; a missing title is
                // stored as null.
                argBundle.putString("ALERT_MESSAGE", uri.getQueryParameter("text"));
                argBundle.putString("ALERT_TITLE", uri.getQueryParameter("title"));
                ((ValriVikActivity) context).startGenericActivity(AlertMessageFragment.class, argBundle, true, true);
            } else {
                Timber.e(new RuntimeException("Not a ValriVikActivity?!"));
            }
            return true;
        }

        if ("/openApp".equals(uri.getPath())) {
            String appIdentifier = uri.getQueryParameter("appIdentifier");
            try {
                // getPackageInfo throws NameNotFoundException when the app is not installed. The
                // store app link is then tried first and, if openUrl finds no handler for it, the
                // web store page.
                getPackageManager().getPackageInfo(appIdentifier, PackageManager.GET_ACTIVITIES);
                context.startActivity(getPackageManager().getLaunchIntentForPackage(appIdentifier));
            } catch (PackageManager.NameNotFoundException e) {
                if (!openUrl(context, "market://details?id=" + appIdentifier)) {
                    openUrl(context, "https://play.google.com/store/apps/details?id=" + appIdentifier);
                }
            }
            return true;
        }

        if ("/openUrl".equals(uri.getPath())) {
            if (context instanceof ValriVikActivity) {
                String url = uri.getQueryParameter("url");
                Uri parsedUrl = Uri.parse(url);
                // Only allow some domain names for this scheme.
                String openUrlAllowedDomainsRegex = getString(R.string.open_url_allowed_domains_regex);

                // String.matches requires the whole authority to match the regex, and only https
                // qualifies. pc-scheme and applink URLs pass regardless of their domain.
                boolean domainMatches =
                    parsedUrl.getAuthority().matches(openUrlAllowedDomainsRegex) &&
                    parsedUrl.getScheme().equals("https");

                boolean isPcScheme = parsedUrl.getScheme().equals(getString(R.string.pc_scheme)) ||
                    isApplink(parsedUrl);

                // Scheme or domain name must be whitelisted
                if (!domainMatches && !isPcScheme) {
                    Timber.e(new RuntimeException(
                        String.format("Refused to open url: %s", url)));
                    // A refused URL still returns true, so it is not dispatched as a generic
                    // intent.
                    return true;
                }

                String appbarTitle = uri.getQueryParameter("title");
                // The flag is set when the parameter is present, whatever its value.
                boolean openHttpLinksInPlace = uri.getQueryParameter("openHttpLinksInPlace") != null;

                Bundle argBundle = new Bundle();
                argBundle.putString("ARG_APPBAR_TITLE_KEY", appbarTitle);
                argBundle.putString("ARG_BODY_URL_KEY", url);
                argBundle.putBoolean("ARG_IS_ZOOMABLE_KEY", true);
                argBundle.putBoolean("ARG_OPEN_HTTP_LINKS_IN_PLACE_KEY", openHttpLinksInPlace);
                ((ValriVikActivity) context).startGenericActivity(WebViewFragment.class, argBundle, false, false);
            } else {
                Timber.e(new RuntimeException("Not a ValriVikActivity?!"));
            }

            return true;
        }

        if ("/requestLocationAuthorization".equals(uri.getPath())) {
            String onAlreadyGrantedUrl = uri.getQueryParameter("onAlreadyGranted");
            String onGrantedUrl = uri.getQueryParameter("onGranted");
            String onDeniedUrl = uri.getQueryParameter("onDenied");

            // When permission is already granted, only onAlreadyGranted is opened and no request
            // is made.
            if (ContextCompat.checkSelfPermission(this,
                    permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission was already granted
                if (onAlreadyGrantedUrl != null) {
                    openUrl(context, onAlreadyGrantedUrl);
                }
            } else if (context instanceof ValriVikActivity) {
                // Replaces the shared callback, so only the most recent request's onGranted and
                // onDenied URLs are opened when the permission result arrives.
                onLocationPermissionResult = (Context grantedContext, Boolean success) -> {
                    if (success && onGrantedUrl != null) {
                        openUrl(grantedContext, onGrantedUrl);
                    } else if (!success && onDeniedUrl != null) {
                        openUrl(grantedContext, onDeniedUrl);
                    }
                };
                ((ValriVikActivity) context).requestLocationPermission();
            } else {
                Timber.e(new RuntimeException("requestLocationAuthorization called from outside a ValriVikActivity"));
            }

            return true;
        }

        if ("/destroyStack".equals(uri.getPath())) {
            if (!(context instanceof Activity)) {
                Timber.e(new RuntimeException("destroyStack called from outside an Activity"));
                return true;
            }
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            Activity activity = (Activity) context;
            int currentId = activity.getTaskId();
            // 0 means that no other task was found.
            int nextId = 0;

            // Find the next task ID
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                // Keeps the last task id that differs from the current one, in getAppTasks order;
                // tasks [7, 3, 9] with current 3 give 9.
                int id = task.getTaskInfo().id;
                if (id != currentId) {
                    nextId = id;
                }
            }

            // Bringing the other task forward first decides which of the app's tasks is shown once
            // this one finishes.
            if (nextId != 0) {
                // Move the next shown task to the front first
                activityManager.moveTaskToFront(nextId, 0);
            }

            // Then remove the current task from the stack
            ActivityCompat.finishAffinity(activity);
            return true;
        }


        // Matched on the last path segment, so any platform path ending in rawInBrowser or
        // rawToClipboard lands here.
        if ("rawInBrowser".equals(uri.getLastPathSegment()) ||
            "rawToClipboard".equals(uri.getLastPathSegment())) {

            PlatformUri params = PlatformUri.parse(uri);
            if (params != null && params.pluginId != null) {

                // Fill in useful (security) headers and query parameters
                final String url = ValriVikHttpClient.overrideRawUrl(params.params, params.pluginId, params.variant).toString();

                // The clipboard variant calls openUrl again with a copyToClipboard platform URI
                // rather than copying directly.
                if ("rawToClipboard".equals(uri.getLastPathSegment())) {
                    // Recursive call
                    openUrl(context, ClientUriUtils.createPlatformUri(
                        context, null, null, "copyToClipboard",
                        Collections.singletonMap("text", url)));
                } else {
                    // The browser variant opens the built URL through openUrl, so an https URL
                    // goes to a custom tab.
                    openUrl(context, url);
                }
            } else {
                Timber.e(new RuntimeException(String.format("bad %s uri: %s", uri.getLastPathSegment(), uri)));
            }
            return true;
        }

        if ("/osOpenUrl".equals(uri.getPath())) {
            String url = uri.getQueryParameter("url"); // Is decoded

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The app's own package is excluded, so this path always hands the URL to another app.
            // When none is left, a showText message is shown instead.
            List<String> apps = Stream.of(getPackageManager().queryIntentActivities(intent, 0))
                    .map(ri -> ri.activityInfo.packageName)
                    .filter(packageName -> !getPackageName().equals(packageName)) // Don't open itself
                    .collect(Collectors.toList());

            if (apps.isEmpty()) {
                openUrl(context, ClientUriUtils.createPlatformUri(context, null, null, "showText",
                    Collections.singletonMap("text", getString(R.string.sdk_no_browser))));

            } else {
                if (apps.size() > 1) {
                    // Choose the first one, but report that there are several found apps
                    Timber.e(new RuntimeException(String.format("Several applications matched url, picked first: %s %s", apps, url)));
                }
                // Setting the package to the first match bypasses the system chooser; extra
                // matches are only reported in the log.
                intent.setPackage(apps.get(0));
                context.startActivity(intent);
            }
            return true;
        }

        if ("fileOverRaw".equals(uri.getLastPathSegment())) {
            Bundle argBundle = new Bundle();
            // The whole URI is passed on for the download screen to read.
            argBundle.putParcelable("ARG_URI_KEY", uri);
            if (context instanceof ValriVikActivity) {
                ((ValriVikActivity) context).
                    startGenericActivity(GenericDownloadFileFragment.class, argBundle, true, true);
            } else {
                Timber.e(new RuntimeException("fileOverRaw called from outside a ValriVikActivity"));
            }

            return true;
        }

        if ("/contextMenu".equals(uri.getPath())) {
            // The encoded query is split by hand so that option order is kept: ?Edit=u1&Delete=u2
            // shows Edit then Delete, and each decoded label opens its decoded URL. A label
            // without '=' gets a null URL, which openUrl rejects.
            Map<String, String> options = Stream.of(uri.getEncodedQuery().split("[&]"))
                .map(param -> param.split("[=]", 2))
                .collect(MoreCollectors.toLinkedMap(
                    parameter -> StringUtils.decodeUrl(parameter[0]),
                    parameter -> parameter.length > 1 ? StringUtils.decodeUrl(parameter[1]) : null));

            final String[] optionKeys = options.keySet().toArray(new String[0]);
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            // which is the index of the tapped row, mapped back to its label and then to its URL.
            b.setItems(optionKeys, (dialog, which) -> openUrl(context, options.get(optionKeys[which])));
            b.setNegativeButton(R.string.sdk_cancel, null);
            b.create().show();
            return true;
        }

        if ("/copyToClipboard".equals(uri.getPath())) {
            String text = uri.getQueryParameter("text");

            Object clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The toast appears only when the clipboard service is a ClipboardManager and the clip
            // was set.
            if (clipboard instanceof ClipboardManager) {
                ClipboardManager clipboardManager = (ClipboardManager) clipboard;
                clipboardManager.setPrimaryClip(ClipData.newPlainText("ValriVik", text));

                Toast.makeText(context, getString(R.string.sdk_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        if ("/richContextMenu".equals(uri.getPath())) {
            String json = uri.getQueryParameter("json");
            // Gson reads the upper-case keys declared by @SerializedName on the menu classes.
            RichContextMenu richContextMenu = new Gson().fromJson(json, RichContextMenu.class);

            // With a title, a dialog is used, and it holds at most two option buttons. The first
            // option becomes the positive button and the second the neutral one; further options
            // are ignored, and Cancel is tracked.
            if (richContextMenu.title != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(richContextMenu.title);

                builder.setNegativeButton(R.string.sdk_cancel, (dialog, which) ->
                    trackEvent("CancelContextMenu", null));

                Iterator<RichContextMenuOption> iterator = richContextMenu.options.iterator();
                if (iterator.hasNext()) {
                    RichContextMenuOption alternative = iterator.next();
                    builder.setPositiveButton(alternative.text, (dialog, which) -> {
                        trackEvent("TapContextMenuItem", alternative.text);
                        openUrl(context, alternative.url);
                    });
                }
                if (iterator.hasNext()) {
                    RichContextMenuOption alternative = iterator.next();
                    builder.setNeutralButton(alternative.text, (dialog, which) -> {
                        trackEvent("TapContextMenuItem", alternative.text);
                        openUrl(context, alternative.url);
                    });
                }

                builder.show();

            } else {
                // Without a title, a popup menu lists all options, anchored to the view the
                // activity last recorded as clicked.
                if (context instanceof ValriVikActivity) {
                    // Search for the last clicked item to use as an anchored view.
                    ValriVikActivity activity = (ValriVikActivity) context;
                    View view = activity.getLastClickedView();
                    if (view != null) {
                        showContextMenu(view, buildContextMenu(richContextMenu.options, context));
                    } else {
                        Timber.e(new RuntimeException("Failed to anchor context menu"));
                    }
                } else {
                    Timber.e(new RuntimeException(String.format("Unknown Activity: %s", context.getClass())));
                }
            }

            return true;
        }

        return false;
    }

    /**
     * One menu option as read from JSON; the style, icon and url fields may be absent.
     */
    public static class RichContextMenuOption {
        @SerializedName("TEXT") public String text;
        @SerializedName("STYLE") public String style; // WARNING shows the option in red
        @SerializedName("ICON") public String icon;
        @SerializedName("URL") public String url;

        public int getIconResource() {
            // A missing icon is treated as an empty string and, like any unknown name, returns 0,
            // which means no icon.
            switch (StringUtils.treatNullAsEmpty(icon)) {
                case "ADD":
                    return R.drawable.sdk_plus;
                case "DELETE":
                    return R.drawable.sdk_delete;
                case "EDIT":
                    return R.drawable.sdk_edit;
                case "INFO":
                    return R.drawable.sdk_info;
                case "DANGER":
                    return R.drawable.sdk_alert;
                default:
                    return 0;
            }
        }
    }

    /**
     * Top-level JSON payload for /richContextMenu; whether TITLE is present decides between a
     * dialog and a popup menu.
     */
    public static class RichContextMenu {
        @SerializedName("TITLE") public String title; // Optional
        @SerializedName("OPTIONS") public List<RichContextMenuOption> options;
    }

    /**
     * Returns one hook per option that fills in a MenuItem later. WARNING options get red text and
     * a red icon, the others the foreground colour, and every tap is tracked before the option's
     * URL is opened.
     */
    private List<Consumer<MenuItem>> buildContextMenu(List<RichContextMenuOption> options, Context context) {
        List<Consumer<MenuItem>> buildOptions = new ArrayList<>();
        for (RichContextMenuOption option: options) {
            buildOptions.add(item -> {
                SpannableString spannableString = new SpannableString(option.text);
                boolean warning = "WARNING".equals(option.style);
                if (warning) {
                    spannableString.setSpan(
                        new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                item.setTitle(spannableString);
                int iconRes = option.getIconResource();
                if (iconRes != 0) {
                    int color = warning ? Color.RED : ContextCompat.getColor(context, R.color.foreground_color);
                    Drawable drawable = ThemeUtils.tintDrawable(context, iconRes, color);
                    item.setIcon(drawable);
                }
                item.setOnMenuItemClickListener(menu -> {
                    trackEvent("TapContextMenuItem", option.text);
                    openUrl(context, option.url);
                    // Returning true marks the click as consumed.
                    return true;
                });
            });
        }
        return buildOptions;
    }

    private void showContextMenu(View view, List<Consumer<MenuItem>> hooks) {
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        for (Consumer<MenuItem> hook: hooks) {
            // Each hook receives a newly added item and overwrites its placeholder title with the
            // option text.
            hook.accept(menu.getMenu().add("dummy"));
        }

        // Icons of popup menus are hidden unless enabled through reflection
        try {
            // setOptionalIconsVisible is not public on the menu's class. If reflection fails, the
            // menu is still shown, only without icons.
            Method method = menu.getMenu().getClass().
                    getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(menu.getMenu(), true);
        } catch (ReflectiveOperationException e) {
            Timber.e(e, "Couldn't show icons");
        }

        menu.show();
    }

    /**
     * Helper method to try and open the URL in custom tab. If not, falls back to opening a browser.
     */
    private void openUsingChromeTab(Context context, Uri uri) {
        // Only browsers that offer the custom tabs service count. Without one, the URL goes to the
        // /osOpenUrl platform path, which hands it to an external app.
        List<ResolveInfo> packages = getCustomTabsPackages(context, uri);
        if (packages.size() > 0) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            builder.setToolbarColor(ContextCompat.getColor(context, R.color.background));
            builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.background));
            builder.setStartAnimations(this,  R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            CustomTabsIntent customTabsIntent = builder.build();

            customTabsIntent.launchUrl(context, uri);
        } else {
            openUrl(context, ClientUriUtils.createPlatformUri(context, null, null, "osOpenUrl",
                Collections.singletonMap("url", uri.toString())));
        }
    }

    /**
     * Finds every activity that can view the URI and keeps those whose package also resolves the
     * custom tabs service action.
     */
    private static List<ResolveInfo> getCustomTabsPackages(Context context, Uri uri) {
        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);

        List<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    public static void trackEvent(String eventCategory, String eventLabel) {
        // Sends only a category and a label; the other tracker fields are null.
        FirebaseAnalyticsTracker.getInstance().sendEvent(null, eventCategory, eventLabel, null);
    }

    public boolean isDark() {
        ThemePreference pref = mModel.getDarkModePref();
        // Dark when the preference is DARK, or when it is SYSTEM and the current configuration
        // reports night mode; any other value gives false.
        return pref == ThemePreference.DARK || (pref == ThemePreference.SYSTEM &&
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    public void setSecondFactor(String variant, String code) {
        final String authVariant = AUTH_VARIANT_MAPPING.get(variant);
        // The code is held in memory under the auth variant and sent with the next
        // performSilentAuth refresh for that variant; this class does not save it.
        secondFactor.put(authVariant, code);

    }

    public boolean isPlayServicesAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as a missing or outdated Play services install,
        // returns false.
        return availability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    public static String applinkToPcScheme(Uri uri) {
        LinkedList<String> segments = new LinkedList<>(Arrays.asList(uri.getPath().split("/")));

        // Normally of the form: /<scheme>/<pluginId>[/whatever][...]
        if (segments.size() > 2) {
            // Throw away the empty segment before the leading '/'
            segments.removeFirst();

            // Take the scheme and the plugin id
            String scheme = segments.removeFirst();
            String pluginId = segments.removeFirst();

            // That way, when we re-join at the end, there will be a starting '/'
            segments.addFirst("");
            String authority = "platform".equals(pluginId) ? "platform.valrivik.org" : pluginId + ".plugin.valrivik.org";
            String path = TextUtils.join("/", segments);

            return uri.buildUpon().path(path).scheme(scheme).authority(authority).toString();

        } else {
            // A path with fewer than two segments, such as /S, ends here and null is returned,
            // which openUrl treats as a link it cannot open.
            Timber.e(new RuntimeException("Got an applink with bad format: " + uri));
        }
        return null;
    }

    public static boolean isApplink(Uri uri) {
        // Relies on get(), so it works only after onCreate. The first path segment must equal the
        // app's pc_scheme resource.
        return "applink.valrivik.org".equals(uri.getAuthority()) && !uri.getPathSegments().isEmpty() &&
            get().getString(R.string.pc_scheme).equals(uri.getPathSegments().get(0));
    }

    /**
     * Returns a {@link GeofencingRequest} object for the provided regions. Regions without center
     * or radius are skipped, and null is returned when none is left. It triggers right away if
     * the device is already inside a region.
     * @param geofences regions to watch
     */
    private GeofencingRequest getGeofencingRequest(List<BeaconRegion> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        ArrayList<Geofence> geofencesList = new ArrayList<>();
        for (BeaconRegion geofence : geofences) {
            // Of three regions where one lacks a radius, two geofences are built.
            if (geofence.centerLat == null || geofence.centerLon == null || geofence.radius == null) {
                continue;
            }
            // The region id doubles as the request id, which removeGeoRegion relies on. Each fence
            // reports both enter and exit and never expires.
            geofencesList.add(new Geofence.Builder()
                    .setRequestId(geofence.id)
                    .setCircularRegion(geofence.centerLat, geofence.centerLon, geofence.radius.floatValue())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
        if (geofencesList.isEmpty()) {
            return null;
        }
        builder.addGeofences(geofencesList);
        return builder.build();
    }

    /*
     * Turn activity detection on or off.
     */
    public void updateActivityDetection() {
        // Follows the user's model setting. Calling it again after the setting changes turns
        // updates on or off for the same PendingIntent.
        if (mModel.shouldTrackUserActivity()) {
            activityRecognitionClient.requestActivityTransitionUpdates(
                buildTransitionRequest(),
                detectedActivityPendingIntent);
        } else {
            activityRecognitionClient.removeActivityTransitionUpdates(detectedActivityPendingIntent);
        }
    }

    /**
     * Builds an enter transition and an exit transition for each of the six activity types, 12
     * transitions in total.
     */
    ActivityTransitionRequest buildTransitionRequest() {
        List<ActivityTransition> transitions = new ArrayList<>();
        int[] activityTypes = {
                DetectedActivity.IN_VEHICLE,
                DetectedActivity.WALKING,
                DetectedActivity.ON_BICYCLE,
                DetectedActivity.ON_FOOT,
                DetectedActivity.STILL,
                DetectedActivity.RUNNING
        };
        for (int activity : activityTypes) {
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(activity)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(activity)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                            .build());
        }
        return new ActivityTransitionRequest(transitions);
    }

    /**
     * An inner class, so it can read mModel to decide whether to echo messages to logcat.
     */
    private class CrashReportingTree extends Timber.Tree {

        private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        private String convertPriority(int priority) {
            switch (priority) {
                case Log.VERBOSE:
                    return "V";
                case Log.DEBUG:
                    return "D";
                case Log.INFO:
                    return "I";
                case Log.WARN:
                    return "W";
                case Log.ERROR:
                    return "E";
                case Log.ASSERT:
                    return "A";
            }
            // Unknown priorities fall back to their number as text.
            return priority + "";
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // In developer mode every message, including verbose and debug ones, is also echoed to
            // logcat.
            if (mModel.getDeveloperMode()) {
                Log.println(priority, tag, message);
            }

            // VERBOSE and DEBUG messages stop here and never reach Crashlytics.
            if (priority <= Log.DEBUG){
                return;
            }

            // The breadcrumb has the form priority letter, tag and message, for example "W/Sync:
            // retrying".
            crashlytics.log(String.format("%s/%s: %s", convertPriority(priority), tag, message));

            // Only ERROR and ASSERT messages that carry a throwable are recorded as non-fatal
            // exceptions; lower levels stay breadcrumbs.
            if (t != null && priority >= Log.ERROR) {
                crashlytics.recordException(t);
            }
        }
    }
}
