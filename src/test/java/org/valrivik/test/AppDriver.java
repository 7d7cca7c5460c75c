/*
 * Hosts the app under Robolectric for tests: the constructor starts a Backend, points the app's
 * server setting at it and routes VIEW broadcasts with the app's scheme to the manifest's
 * receivers. Calls that start screens (launch, show, home, open, click, back) end in follow, which
 * idles the main looper, hands results from finished screens to their parents and builds each
 * activity the app asked to start onto a private stack of Screens. top, roots, texts and find read
 * the topmost unfinished screen plus any showing dialog, and shot draws them to a PNG. The static
 * current field lets the static waitFor keep following screen changes while it polls; close tears
 * the stack down newest first and closes the Backend.
 */
package org.valrivik.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.valrivik.backend.Backend;
import org.valrivik.platform.android.core.GlobalContext;

/**
 * Runs the app as its host would, for the tests and the start: the backend stand-in on a free
 * port with the server setting pointed at it, the activities that the app starts built and
 * followed, and the top screen read (texts) or saved (picture).
 */
public class AppDriver implements AutoCloseable {
    /**
     * Started in the constructor and closed in close; its baseUrl is what the app's server setting
     * and signIn both use.
     */
    public final Backend backend;
    public final GlobalContext app;
    /**
     * Screens in start order, oldest first; finished ones stay until deliverResults removes them,
     * so topScreen skips closed entries instead of taking the last element.
     */
    private final List<Screen> stack = new ArrayList<>();
    /** The intents that the app started and no activity of its own takes (another app's part, e.g. a file viewer). */
    public final List<Intent> outside = new ArrayList<>();
    /** The driver of the running test, followed while waitFor waits. */
    private static AppDriver current;

    public AppDriver() throws IOException {
        backend = Backend.start();
        // waitFor follows this driver from here on; a second driver replaces it, and close clears
        // it.
        current = this;
        app = (GlobalContext) RuntimeEnvironment.getApplication();
        // a device has an id; Robolectric's settings start without one
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "robolectric-device");
        // Set before any activity is built, so the first requests already go to the Backend.
        app.getModel().setServerBaseUrl(backend.baseUrl());
        // Robolectric registers the manifest's receivers by their actions only, so a silent app URL
        // (a VIEW broadcast with data) would reach none: hand it to those whose full filters match.
        android.content.IntentFilter silentUrls = new android.content.IntentFilter(Intent.ACTION_VIEW);
        // Only VIEW broadcasts with the app's own scheme, read from its resources, are caught, so
        // https and other VIEW broadcasts are not rerouted.
        silentUrls.addDataScheme(app.getString(org.valrivik.platform.android.R.string.pc_scheme));
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Each matching receiver is created fresh from its class name through its no-arg
                // constructor and run synchronously on this thread; a class without an accessible
                // no-arg constructor ends in IllegalStateException.
                for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    try {
                        ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }, silentUrls, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    /** Signs {@code user} in at the stand-in, as the login screen does, and returns {session id, refresh token}. */
    public String[] signIn(String user) throws IOException {
        // Posts the login form with a new OkHttpClient rather than the app's client; every user
        // signs in with the same password.
        okhttp3.Request request = new okhttp3.Request.Builder().url(backend.baseUrl() + "raw-authentication")
                .post(new okhttp3.FormBody.Builder().add("username", user).add("password", "secret").build()).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // An absent header leaves null in its slot; try-with-resources closes the response
            // without reading its body.
            return new String[] {response.header("X-PC-UPDATE-SESSID"), response.header("X-PC-UPDATE-REFRESH-TOKEN")};
        }
    }

    /** Signs {@code user} in and keeps the tokens, as the login screen does. */
    public void loggedIn(String user) throws IOException {
        String[] tokens = signIn(user);
        // tokens[0] is the session id and tokens[1] the refresh token, in signIn's order; the
        // first argument is null.
        app.interactiveAuthFinished(null, tokens[0], tokens[1]);
    }

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    public Activity launch() {
        // getLaunchIntentForPackage gives null when the manifest names no launcher; then nothing
        // starts and follow returns whatever is on top, possibly null.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            start(intent);
        }
        return follow();
    }

    /** Starts the generic screen that hosts {@code fragment}, as ValriVikActivity.startGenericActivity does. */
    public Activity show(Class<? extends org.valrivik.platform.android.core.ValriVikFragment> fragment, android.os.Bundle args) {
        // Started without a parent and with request code -1, so no result is ever handed back for
        // this screen.
        start(new Intent(app, org.valrivik.platform.android.core.GenericActivity.class)
                .putExtra("FRAGMENT_CLASS_KEY", fragment)
                .putExtra("FRAGMENT_ARGS_KEY", args)
                .putExtra("IS_HEADLESS_KEY", false));
        return follow();
    }

    /** Starts from a plain screen that says "Home", as the dashboard would be. */
    public Activity home() {
        android.os.Bundle args = new android.os.Bundle();
        args.putString("ALERT_MESSAGE", "Home");
        return show(org.valrivik.platform.android.core.AlertMessageFragment.class, args);
    }

    /** Opens an app URL from the top screen (or the application, when there is none), as a tap would. */
    public Activity open(String url) {
        Activity top = top();
        // With no open screen, the application context opens the URL instead.
        app.openUrl(top != null ? top : app, url);
        return follow();
    }

    /** Builds every activity that the app asked to start, and hands the results of the finished ones back. */
    public Activity follow() {
        // At most 20 rounds bound a chain of screens that keep starting others; each round idles
        // 300 ms, so a full chain costs about 6 s.
        for (int round = 0; round < 20; round++) {
            idle(300);
            // Results are handed back before new starts are read, so a start that a parent makes
            // in onActivityResult is built in this same round.
            deliverResults();
            // Robolectric logs each start twice, with and without its request code: take both
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
            if (next == null) {
                break;
            }
            // Popping the plain queue too keeps the two queues level; otherwise moved() would keep
            // peeking this start and waitFor would call follow again and again.
            ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            // Whatever is on top now becomes the parent, so a result goes to the screen that was
            // on top when the start was taken.
            start(next.intent, top(), next.requestCode);
        }
        // the screen that is on top again comes back to the foreground
        Screen top = topScreen();
        // Only a screen that start paused is resumed here; one that was never paused is left as it
        // is.
        if (top != null && top.paused) {
            top.paused = false;
            top.controller.resume();
            idle(300);
        }
        return top();
    }

    /** Whether a screen has finished or the app asked to start one since the last follow. */
    private boolean moved() {
        // A closed screen still on the stack means its result has not been handed back yet.
        if (stack.stream().anyMatch(Screen::closed)) {
            return true;
        }
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "peekNextStartedActivity") != null;
    }

    private void deliverResults() {
        // Iterates over a copy because closed screens are removed from stack inside the loop.
        for (Screen screen : new ArrayList<>(stack)) {
            if (!screen.closed()) {
                continue;
            }
            Activity activity = screen.controller.get();
            stack.remove(screen);
            // A result goes back only for starts made with a request code (>= 0) and only while
            // the parent is not destroyed; plain starts carry -1.
            if (screen.parent != null && screen.requestCode >= 0 && !screen.parent.isDestroyed()) {
                shadowOf(screen.parent).callOnActivityResult(screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
    }

    private void start(Intent intent) {
        start(intent, null, -1);
    }

    private void start(Intent intent, Activity parent, int requestCode) {
        // An explicit component names the class directly; otherwise the package manager resolves
        // the implicit intent among the declared activities.
        String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (className == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // An intent no declared activity takes is recorded in outside and nothing is built;
            // with installBrowser, https intents resolve and are built instead.
            if (info == null) {
                outside.add(intent);
                return;
            }
            className = info.activityInfo.name;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            // the screen underneath leaves the foreground
            Screen below = topScreen();
            // The previous top is paused before the new activity is created, as on a device, and
            // marked so that follow can resume it once it is on top again.
            if (below != null && !below.paused) {
                below.paused = true;
                below.controller.pause();
            }
            // setup takes the new activity through create, start, resume and visible, so it is in
            // the foreground when added.
            stack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), parent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A started activity, with the one that started it for a result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final int requestCode;
        boolean paused;

        Screen(ActivityController<? extends Activity> controller, Activity parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }

        /** Finished, or gone with its task. */
        boolean closed() {
            // Either flag counts, so a screen that called finish but is not destroyed yet already
            // counts as closed.
            return controller.get().isFinishing() || controller.get().isDestroyed();
        }
    }

    public Activity top() {
        Screen top = topScreen();
        return top == null ? null : top.controller.get();
    }

    private Screen topScreen() {
        // Scans from the newest entry down, skipping finished screens that still await removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).closed()) {
                return stack.get(i);
            }
        }
        return null;
    }

    /** Leaves the top screen and comes back to it, as the home button and then the app's icon would. */
    public Activity leaveAndReturn() {
        Screen top = topScreen();
        if (top != null) {
            // Pause, stop, restart and resume, in the order of leaving for the home screen and
            // coming back; the 100 ms idle lets work queued while stopped run in between.
            top.controller.pause().stop();
            idle(100);
            top.controller.restart().resume();
        }
        return follow();
    }

    /** Presses back on the top screen. */
    public Activity back() {
        // With no open screen, top() is null and this throws a NullPointerException.
        top().onBackPressed();
        return follow();
    }

    /** Lets the main looper and the background calls run for about {@code millis} ms. */
    public static void idle(long millis) {
        // The do-while makes at least one pass even for 0 ms; each pass advances the looper clock
        // by 20 ms, runs posted tasks and sleeps 10 ms so background threads progress.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until {@code condition} holds, at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The condition is checked after idling and following but before the clock advances, and
        // once more after the deadline, so a condition that turns true on the last pass still
        // returns true.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // a popup that finished late hands its result on, and the screen that it starts is built
            if (current != null && current.moved()) {
                current.follow();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep();
        }
        return condition.getAsBoolean();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see it; the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** The root views of the top screen: a dialog shown over it, then its window. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Only the most recently created dialog counts, and only while showing; its root comes
        // first, so its texts come before the screen's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        Activity top = top();
        if (top != null) {
            roots.add(top.getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts that the top screen shows, in view order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    /** Adds the texts that {@code view} and the views under it show, in view order. */
    public static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so GONE and INVISIBLE are treated
        // alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing; buttons and edit fields are TextView subclasses and count
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first visible view under the top screen that shows {@code text}, or null. */
    public View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first visible view under {@code view} that shows {@code text}, or null. */
    public static View find(View view, String text) {
        // contentEquals compares the whole displayed text, so a partial match does not count.
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first visible view under {@code view} described as {@code description}, or null. */
    public static View byDescription(View view, String description) {
        // A missing content description is compared as an empty one.
        return first(view, v -> description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()));
    }

    /** The first visible view under {@code view} (itself included) that {@code match} accepts, or null. */
    public static View first(View view, java.util.function.Predicate<View> match) {
        // The search is depth-first, parent before children and children in index order; the first
        // hit in this order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The files that this process holds open; a replaced one ends in " (deleted)". */
    public static List<String> openFiles() throws IOException {
        List<String> files = new ArrayList<>();
        // Reads the Linux per-process descriptor directory, where each entry is a symbolic link to
        // what it has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                files.add(java.nio.file.Files.readSymbolicLink(fd.toPath()).toString());
            } catch (java.nio.file.NoSuchFileException closedMeanwhile) {
                // not open any more
            }
        }
        return files;
    }

    /** A browser on the device, for web pages: it shows the page's URL as its intent data. */
    public void installBrowser() {
        // The component uses the framework Activity class, so starting it builds a bare Activity
        // whose intent data is the page URL.
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", Activity.class.getName());
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Clicks the view that shows {@code text} (or its nearest clickable ancestor). */
    public Activity click(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" among " + texts());
        }
        // Climbs until it reaches a clickable view or the window root, whose parent is not a View;
        // if nothing is clickable, the root gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return follow();
    }

    /** Saves a picture of the top screen under target/screens/. */
    public File shot(String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        List<View> roots = roots();
        // A fixed 480x800 canvas; the roots are reversed so the screen's window is drawn first and
        // a dialog is drawn over it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, root == roots.get(0) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            root.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public void close() {
        // Tears down from the newest screen: a paused screen is only stopped, a resumed one is
        // paused first, and destroyed ones are skipped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.controller.get().isDestroyed()) {
                (screen.paused ? screen.controller : screen.controller.pause()).stop().destroy();
            }
        }
        // The Backend closes after all screens are destroyed.
        backend.close();
        // Clearing current stops waitFor from following a closed driver.
        current = null;
    }
}
