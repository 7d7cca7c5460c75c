/*
 * Configures Robolectric to start the app more like a device does. The system properties are set
 * once, when the class loads and before any sandbox reads them. The per-test lifecycle is swapped
 * for AppTestLifecycle, which clears library singletons after each test. Content provider
 * installation is switched on in each test's environment just before the default setup creates the
 * Application.
 */
package org.valrivik.test;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * RobolectricTestRunner that starts the app more like a device does (see ../shared/recipe/NOTES2.md):
 * <ol>
 * <li>ContentProviders declared in the manifest are created (by initOrder) before Application.onCreate.
 *     Robolectric 4.18.1 has that code (AndroidTestEnvironment.installContentProviders) but leaves it off
 *     with no public switch (robolectric issue #8461), so the flag is set by reflection. FirebaseInitProvider
 *     needs it: it creates the default FirebaseApp that FirebaseCrashlytics.getInstance() in onCreate uses.</li>
 * <li>robolectric.bindRealServices: bindService() to a service declared in the app's own manifest creates
 *     and binds the real service (firebase-sessions binds SessionLifecycleService; with Robolectric's default
 *     null binder it throws a NullPointerException on a Firebase background thread).</li>
 * <li>robolectric.installDefaultUncaughtExceptionHandler: a JVM with no default handler lets Crashlytics
 *     install one that ends in System.exit(1) ("The forked VM terminated without properly saying goodbye")
 *     at the first exception on any background thread. Robolectric's handler logs instead, and is removed
 *     again (with Crashlytics' wrapper) after each test.</li>
 * <li>AppTestLifecycle drops the library singletons that would outlive the test's Application.</li>
 * </ol>
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        // Set in a static block so they are in place before the first sandbox starts; they apply
        // to the whole JVM, not just this runner.
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true");
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** resets the library singletons after each test (see AppTestLifecycle) */
    @Override
    protected Class<? extends org.robolectric.TestLifecycle> getTestLifecycleClass() {
        return AppTestLifecycle.class;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The environment is typed Object and its setter is looked up by name; if the method is
        // missing, getMethod throws NoSuchMethodException and the test fails before it runs.
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        // The flag is set before super.beforeTest, which creates the Application, so the providers
        // are installed ahead of onCreate.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
