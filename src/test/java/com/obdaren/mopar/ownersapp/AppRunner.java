package com.obdaren.mopar.ownersapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

/**
 * Robolectric as the app's host, in Android's start order: the content providers the manifest
 * declares are installed before Application.onCreate (which reads their static contentUri). URL
 * connections are Android's own (its OkHttp-based handlers from the framework): the JVM's refuse,
 * for example, a GET in chunked streaming mode that Android sends.
 */
public class AppRunner extends RobolectricTestRunner {

    private static boolean urlFactorySet;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Each test runs in a fresh sandbox, as each start of the app on a device is a fresh process. */
    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        try {
            Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            managerField.setAccessible(true);
            Object manager = managerField.get(this);
            Field cache = manager.getClass().getDeclaredField("sandboxesByKey");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(manager)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return super.getSandbox(method);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        if (!urlFactorySet) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            urlFactorySet = true;
        }
    }
}
