/*
 * Base fragment for plugin screens that live inside a ValriVikActivity. In onCreate it reads the
 * host's variant. That variant, together with the plugin id taken from the class, keys child
 * worker fragments, builds image URIs, prefixes analytics screen names and names silent-URI
 * broadcast filters. Calls toward the host go through safeCallOnParent, which picks the first
 * matching parent fragment, activity or application and does nothing when none matches. Snackbar
 * helpers show errors, cache notices and server banners. The inner RequestObserver routes Rx
 * results and typed errors to those helpers, and GenericCallHandler unpacks activity results.
 * Tasks registered with addOnDestroyTask run in onDestroy.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.cache.CacheRefreshError;
import org.valrivik.platform.android.cache.FromCacheBecauseError;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.BiometricAuthError;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.errors.SecondFactorNeededError;
import org.valrivik.platform.android.io.ServerResponseWrapper;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.tuple.GenericBanner;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.Holder;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.platform.android.utils.ValriVikUtils;

import rx.Observer;

import timber.log.Timber;

/**
 * Subclass to help you make your UI of your in-app module.
 */
public abstract class ValriVikFragment extends Fragment {
    public static final String STATE_RECYCLERVIEW_KEY = "STATE_RECYCLERVIEW_KEY";

    /**
     * Filled through addOnDestroyTask and run in insertion order; nothing removes entries, so a
     * task added twice runs twice.
     */
    private final List<Runnable> onDestroyTasks = new ArrayList<>();
    /**
     * Subclasses add one consumer per menu entry; onCreateOptionsMenu hands each consumer a
     * freshly added item to set up.
     */
    protected final List<Consumer<MenuItem>> optionsMenuItems = new ArrayList<>();

    /**
     * Null until onCreate. A null variant means no variant path segment in image URIs and screen
     * names with no prefix.
     */
    protected String variant = null;
    /**
     * Read once in onCreate, so a theme change is only seen after the fragment is recreated.
     */
    protected boolean isDark = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a ValriVikActivity host. variant is read once here and then used for image
        // URIs, analytics and broadcast filters.
        variant = ((ValriVikActivity) getActivity()).getVariant();
        // We want to cache this here
        isDark = ((GlobalContext) getContext().getApplicationContext()).isDark();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy; for example ValriVikWebView registers a task here that loads
        // a blank page.
        Stream.of(onDestroyTasks).forEach(Runnable::run);
    }

    /**
     * Returns this fragment's worker of the given class for its own plugin and variant, creating
     * it if absent. The host activity must be a ValriVikActivity, or the cast throws.
     */
    protected static synchronized <T extends ValriVikWorker> T createOrGetWorker(ValriVikFragment fragment, Class<T> workerClass) {
        String variant = ((ValriVikActivity) fragment.getActivity()).getVariant();
        String pluginId = ValriVikUtils.pluginIdFromClass(workerClass);
        // Uses the child fragment manager, so the worker is scoped to this fragment rather than to
        // the activity.
        return createOrGetWorker(fragment.getChildFragmentManager(), workerClass, pluginId, variant);
    }

    /**
     * Static synchronized, so callers share one lock on the class while they look up and create a
     * worker, and two threads cannot both miss the tag and add twice.
     */
    protected static synchronized <T extends ValriVikWorker> T createOrGetWorker(FragmentManager fm, Class<T> workerClass, String pluginId, String variant) {
        Bundle workerArgs = new Bundle();
        workerArgs.putString("ARG_PLUGIN_KEY", pluginId);
        workerArgs.putString("ARG_VARIANT_KEY", variant);

        // One worker per class, plugin and variant, found again by its tag
        String workerTag = workerClass.getName() + "-" + workerArgs.toString();
        T worker = (T) fm.findFragmentByTag(workerTag);

        if (worker == null) {
            try {
                // The worker class needs an accessible no-argument constructor; reflection
                // failures are rethrown unchecked.
                worker  = workerClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // Arguments are set before the add transaction, while the fragment is not yet
            // attached.
            worker.setArguments(workerArgs);
            fm.beginTransaction().add(worker, workerTag).commit();
            // Runs the add at once, so an immediate second call finds the worker by its tag
            // instead of creating another one.
            fm.executePendingTransactions();
        }
        
        return worker;
    }

    /**
     * Order decides the target: parent fragment first, then activity, then application, and only
     * the first match is called. With klass ValriVikActivity and a plain parent fragment, the
     * activity receives the call. When detached, getActivity is null and nothing happens.
     */
    public <T> void safeCallOnParent(Class<T> klass, Consumer<T> function) {
        Fragment parentFragment = getParentFragment();
        FragmentActivity activity = getActivity();
        Application app = activity == null ? null : activity.getApplication();

        if (parentFragment != null && klass.isAssignableFrom(parentFragment.getClass())) {
            function.accept((T) parentFragment);
        }
        else if (activity != null && klass.isAssignableFrom(activity.getClass())) {
            function.accept((T) activity);
        }
        else if (app != null && klass.isAssignableFrom(app.getClass())) {
            function.accept((T) app);
        }
        // else nothing
    }

    /**
     * The function runs only if safeCallOnParent finds a match; otherwise the holder's initial
     * value is returned untouched.
     */
    public <T, V> V safeFunctionCallOnParent(Class<T> klass, Function<T, V> function) {
        Holder<V> holder = new Holder<>();

        safeCallOnParent(klass, instance -> holder.value = function.apply(instance));

        return holder.value;
    }

    public Picasso getPicasso() {
        // The Picasso instance comes from the host activity, and only when that host is a
        // ValriVikActivity.
        return safeFunctionCallOnParent(ValriVikActivity.class, activity -> activity.createOrGetPicasso());
    }

    public Uri.Builder buildPicassoRawUri() {
        return buildPicassoRawUri(ValriVikUtils.pluginIdFromClass(getClass()), variant);
    }

    public Uri.Builder buildPicassoRawUri(String pluginId, String variant) {
        // Reads the noImageCache query parameter of the DATA_URI argument. Android returns an
        // empty string for a bare parameter, so even a parameter without a value counts as set.
        String shouldClearCache = ObjectUtils.ifNotNull(this::getArguments, args -> ObjectUtils.ifNotNull(() -> CastUtils.getParcelable(args, "DATA_URI", Uri.class), uri -> uri.getQueryParameter("noImageCache")));

        // Any non-null shouldClearCache, empty included, selects the volatile image host; only its
        // absence keeps the normal one.
        Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .authority(shouldClearCache == null? "raw-picasso.valrivik.org" : "raw-picasso-volatile.valrivik.org");
        // With variant "x" and plugin "p" the path is /x/p; with a null variant it is /p. Callers
        // append further segments to the returned builder.
        if (variant != null) {
            builder = builder.appendPath(variant);
        }

        return builder.appendPath(pluginId);
    }

    /**
     * When walking, climbs parent fragments until one provides a name; each ancestor is cast to
     * ValriVikFragment. The prefix is always this fragment's variant: variant "x" and name
     * "Home" give "x-Home".
     */
    private final String getScreenNameWithVariant(boolean shouldWalkDownFragmentTree) {
        // Each parent reached in the walk is cast to ValriVikFragment, so a plain Fragment met
        // before a named one throws ClassCastException.
        ValriVikFragment lookupScreen = this;
        if (shouldWalkDownFragmentTree) {
            while (lookupScreen != null && lookupScreen.provideScreenName() == null) {
                lookupScreen = (ValriVikFragment) lookupScreen.getParentFragment();
            }
        }

        // Reaching the top of the tree without a name leaves lookupScreen null, and nothing is
        // reported.
        String screenName = lookupScreen == null? null : lookupScreen.provideScreenName();

        if (screenName == null) {
            return null;
        }

        return variant == null? screenName : variant + "-" + screenName;
    }

    public void trackEvent(String eventAction, String eventLabel) {
        this.trackEvent(eventAction, eventLabel, null);
    }

    /**
     * Walks up the tree, so an unnamed child fragment reports events under its nearest named
     * ancestor. Nothing is sent when no ancestor has a name.
     */
    public void trackEvent(String eventAction, String eventLabel, Bundle extraParamsBundle) {
        String screenName = getScreenNameWithVariant(true);

        if (screenName != null) {
            FirebaseAnalyticsTracker.getInstance().sendEvent(screenName, eventAction, eventLabel, extraParamsBundle);
        }
    }

    /**
     * Reports screenview to analytics backend
     */
    private void reportScreenView() {
        // Uses only this fragment's own name, so unnamed nested fragments do not repeat their
        // parent's screen view on each resume.
        String screenName = getScreenNameWithVariant(false);

        if (screenName != null) {
            FirebaseAnalyticsTracker.getInstance().sendScreen(getActivity(), screenName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports on every resume, including a return from the background.
        reportScreenView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The null default opts out of screen views, and out of events unless an ancestor provides a
     * name.
     */
    protected String provideScreenName() {
        return null;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // noop
    }

    /**
     * Final so that menus come only from optionsMenuItems. Each item gets no id, secondary order
     * and a placeholder title that its consumer is expected to replace.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Add all the menu items from the list
        for (Consumer<MenuItem> fragmentToMenuSetupper : optionsMenuItems) {
            fragmentToMenuSetupper.accept(menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, "dummy"));
        }
    }

    /**
     * Looks up a string by name for this class's plugin and the host's variant. The lookup runs
     * only when the host is a ValriVikActivity.
     */
    protected String getString(String stringName) {
        String pluginId = ValriVikUtils.pluginIdFromClass(this.getClass());
        return this.safeFunctionCallOnParent(ValriVikActivity.class, activity -> activity.getString(pluginId, activity.getVariant(), stringName));
    }

    public void addOnDestroyTask(Runnable task) {
        this.onDestroyTasks.add(task);
    }

    /**
     * The indefinite snackbar stays until it is dismissed or replaced. A null onRetry shows the
     * message with no action button.
     */
    public void showErrorRetrySnackBar(Runnable onRetry) {
        View view = this.getSnackBarAnchor();

        if (view == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, R.string.sdk_error, Snackbar.LENGTH_INDEFINITE);
        if (onRetry != null) {
            snackbar.setAction(R.string.sdk_retry, v -> onRetry.run());
        }

        snackbar.show();
    }

    public void showLegitimateErrorSnackBar(LegitimateError legitimateError) {
        View view = this.getSnackBarAnchor();

        if (view == null) {
            return;
        }

        // The action first tracks the tap under the button text, then asks the host to open the
        // error's URL.
        Snackbar snackbar = Snackbar.make(view, legitimateError.message, Snackbar.LENGTH_INDEFINITE);
        if (legitimateError.button != null) {
            String eventAction = "TapLegitimateErrorButton";
            String eventLabel = legitimateError.button.text;
            snackbar.setAction(legitimateError.button.text, v -> {
                this.trackEvent(eventAction, eventLabel);
                this.safeCallOnParent(ValriVikActivity.class, act -> act.openUrl(legitimateError.button.url));
            });
        }

        // Server messages can be long, so the default line limit is raised to 20.
        this.setSnackBarMaxLines(snackbar, 20);

        snackbar.show();
    }

    public void showGenericBannerSnackBar(GenericBanner genericBanner, Runnable onUserDismissed) {
        View view = this.getSnackBarAnchor();

        if (view == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, genericBanner.message, Snackbar.LENGTH_INDEFINITE);
        // The action is shown only when both a button label and a URL are present.
        if (genericBanner.button != null && genericBanner.url != null) {
            String eventAction = "TapGenericBannerButton";
            String eventLabel = genericBanner.button;
            snackbar.setAction(genericBanner.button, v -> {
                this.trackEvent(eventAction, eventLabel);
                this.safeCallOnParent(ValriVikActivity.class, act -> act.openUrl(genericBanner.url));
            });
        }

        this.setSnackBarMaxLines(snackbar, 20);

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only a swipe or an action tap counts as a user dismissal; timeouts and
                // replacement by another snackbar do not, so onUserDismissed must be non-null only
                // for those two cases to matter.
                if (event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_ACTION) {
                    onUserDismissed.run();
                }
            }
        });

        snackbar.show();
    }

    public void showLegitimateErrorSnackBar(String errorMessage) {
        // Wraps a plain message in a LegitimateError with no button, so no action is shown.
        this.showLegitimateErrorSnackBar(new LegitimateError(errorMessage, null));
    }

    public void showUsedCacheSnackBar() {
        View view = this.getSnackBarAnchor();

        if (view == null) {
            return;
        }

        // Short duration, because cached data is still displayed.
        Snackbar snackbar = Snackbar.make(view, R.string.sdk_error_but_cache, Snackbar.LENGTH_SHORT);

        snackbar.show();
    }

    public void showErrorRefreshingCacheSnackBar() {
        View view = this.getSnackBarAnchor();

        if (view == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, R.string.sdk_error_refreshing_cache, Snackbar.LENGTH_SHORT);

        snackbar.show();
    }

    /**
     * Returns a view that is ancestor (or one and the same) with all views where the SnackBar for this fragment will be displayed.
     */
    protected View getSnackBarAnchor() {
        View root = this.getView();
        if (root == null) {
            // getView is null before onCreateView and after onDestroyView; the error is logged and
            // null is returned, which every caller treats as "show nothing".
            Timber.e(new RuntimeException("We are supposed to have a root view in this fragment"));
        }
        return root;
    }

    private void setSnackBarMaxLines(Snackbar sb, int maxLines) {
        // Looks up the Material library's internal text view; if it is not found, the error is
        // logged and the default line limit stays.
        TextView tv = sb.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setMaxLines(maxLines);
        }
        else {
            Timber.e(new RuntimeException("Shit man, we couldn't find the snackbar's textview"));
        }
    }

    protected IntentFilter intentFilterForSilentUri(String uri) {
        String pluginId = ValriVikUtils.pluginIdFromClass(getClass());
        // Plugin "p", variant "x" and uri "a" give SILENT_URI_BROADCAST_p_x_a. A null variant
        // becomes the literal text null, so the sender must build the same action string.
        return new IntentFilter("SILENT_URI_BROADCAST_" + pluginId + "_" + variant + "_" + uri);
    }

    /**
     * As a convenience, provide a way to inform the podium we're ready, by setting the result code and calling finish()
     * @param resultCode the result code to give back to the podium once the module has terminated
     * @param data the data to give back to the podium
     */
    protected void sendResultAndFinish(int resultCode, Intent data) {
        // The result is set before finish so that it is delivered to the caller.
        this.safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setResult(resultCode, data);
            activity.finish();
        });
    }

    /**
     * If we're in a modal that wasn't summoned by a podium (i.e. requested by another module, or called from a notification action button), call this method to close the module and leave things unchanged
     */
    protected void goBack() {
        this.safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed);
    }

    /**
     * Inner and non-static, so its handlers reach the outer fragment's snackbars and host calls.
     * setInvalidateCacheFunction must be called before any error arrives, because onError runs it
     * unconditionally.
     */
    public abstract class RequestObserver<T> implements Observer<ServerResponseWrapper<T, ?>> {
        private Runnable invalidateCacheFunction;

        public void setInvalidateCacheFunction(Runnable invalidateCacheFunction) {
            this.invalidateCacheFunction = invalidateCacheFunction;
        }

        @Override
        public void onError(Throwable e) {
            Timber.w(e);

            // The cache is invalidated for every error type, including the ones that still carry
            // cached data.
            this.invalidateCacheFunction.run();

            // The checks run in order and the first matching type wins.
            if (e instanceof AuthenticationError) {
                this.onAuthenticationError();
            }
            else if (e instanceof SecondFactorNeededError) {
                this.onSecondFactorNeededError();
            }
            else if (e instanceof BiometricAuthError) {
                this.onBiometricAuthError(((BiometricAuthError) e).reason);
            }
            else if (e instanceof LegitimateError) {
                this.onLegitimateError((LegitimateError) e);
            }
            else if (e instanceof CacheRefreshError) {
                // Cache errors still deliver their cached payload through onEmit after the notice,
                // so the screen shows stale data rather than nothing.
                this.onCacheRefreshError();
                this.onEmit((T) ((CacheRefreshError) e).getCached());
            }
            else if (e instanceof FromCacheBecauseError) {
                this.onFromCacheBecauseError();
                this.onEmit((T) ((FromCacheBecauseError) e).getCached());
            }
            else {
                this.onGenericError(e);
            }
        }

        @Override
        public void onNext(ServerResponseWrapper<T, ?> serverResponseWrapper) {
            GenericBanner banner = serverResponseWrapper.getGenericBanner();
            boolean keepScreenOn = serverResponseWrapper.isKeepScreenOn();
            Float overrideBrightness = serverResponseWrapper.getOverrideBrightness();

            // Data is delivered before the banner and the window changes are applied.
            this.onEmit(serverResponseWrapper.getWrappedResponse());

            if (banner != null) {
                // Clearing the banner on dismissal means a later emission of this same wrapper
                // object shows no banner.
                ValriVikFragment.this.showGenericBannerSnackBar(banner, () -> serverResponseWrapper.setGenericBanner(null));
            }

            safeCallOnParent(ValriVikActivity.class, activity -> {
                if (keepScreenOn) {
                    // The keep-screen-on flag is only ever added here; nothing in this class
                    // clears it.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (overrideBrightness != null) {
                    WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
                    // Android treats values from 0 to 1 as absolute brightness and negative values
                    // as the system default.
                    layout.screenBrightness = overrideBrightness;
                    activity.getWindow().setAttributes(layout);
                }
            });
        }

        @Override
        public final void onCompleted() {
            ;
        }

        public void onAuthenticationError() {
            // Dialogs are opened with the outer fragment's variant.
            ValriVikFragment.this.safeCallOnParent(ValriVikActivity.class, act -> act.openAuthenticationDialog(ValriVikFragment.this.variant));
        }

        public void onSecondFactorNeededError() {
            ValriVikFragment.this.safeCallOnParent(ValriVikActivity.class, act -> act.openSecondFactorDialog(ValriVikFragment.this.variant));
        }

        public void onBiometricAuthError(String reason) {
            ValriVikFragment.this.safeCallOnParent(ValriVikActivity.class, act -> act.openBiometricAuthDialog(reason, ValriVikFragment.this.variant));
        }

        public void onLegitimateError(LegitimateError legitimateError) {
            ValriVikFragment.this.showLegitimateErrorSnackBar(legitimateError);
        }

        public void onCacheRefreshError() {
            ValriVikFragment.this.showErrorRefreshingCacheSnackBar();
        }

        public void onFromCacheBecauseError() {
            ValriVikFragment.this.showUsedCacheSnackBar();
        }

        public void onGenericError(Throwable e) {
            // The retry button calls onErrorRetry, which does nothing by default; subclasses
            // override it to reissue the request.
            ValriVikFragment.this.showErrorRetrySnackBar(this::onErrorRetry);
        }

        public void onEmit(T r) {
        }

        public void onErrorRetry() {
        }
    }

    /**
     * Receives the original request intent, whose FRAGMENT_ARGS_KEY bundle is handed back to each
     * callback, and the result intent that carries either a response or an exception.
     */
    public abstract class GenericCallHandler<T extends Parcelable> {
        public void onRawResult(Integer resultCode, Intent intent, Intent genericCallResultIntent) {
            Bundle args = intent.getBundleExtra("FRAGMENT_ARGS_KEY");

            // resultCode is unboxed for these comparisons, so it must be non-null. Codes other
            // than canceled or OK are only logged.
            if (resultCode == Activity.RESULT_CANCELED) {
                this.onResultCanceled(args);
            }
            else if (resultCode == Activity.RESULT_OK) {
                // We expect the extra fields to be set
                Throwable exception = CastUtils.getSerializableExtra(genericCallResultIntent, "RESPONSE_EXCEPTION", Throwable.class);
                T response = (T) CastUtils.getParcelableExtra(genericCallResultIntent, "RESPONSE_OBJECT", Parcelable.class);

                this.onResultOk(args, exception, response);
            }
            else {
                Timber.e(new RuntimeException("Abnormal result value"));
            }
        }

        public void onResultOk(Bundle args, Throwable exception, T response) {
            // An exception takes priority, and any response sent with it is ignored.
            if (exception != null) {
                Timber.w(exception);

                if (exception instanceof LegitimateError) {
                    this.onLegitimateError((LegitimateError) exception);
                }
                else {
                    this.onGenericError(exception);
                }
            }
            else {
                this.onResponse(args, response);
            }
        }

        public void onLegitimateError(LegitimateError legitimateError) {
            ValriVikFragment.this.showLegitimateErrorSnackBar(legitimateError);
        }

        public void onGenericError(Throwable exception) {
            // Passes a null retry action, so the snackbar has no button.
            ValriVikFragment.this.showErrorRetrySnackBar(null);
        }

        public abstract void onResponse(Bundle args, T response);

        public void onResultCanceled(Bundle args) {
            // No specific action
        }
    }
}
