/*
 * Extends Robolectric's runner so that each test runs like a fresh start of the app process.
 * Before each test it drops the cached sandboxes, turns on installing the manifest's content
 * providers, adds InstallGrants as a shadow, instruments the framework's okhttp package and puts
 * SystemLog in place of Robolectric's System log interceptor. Once per JVM it installs a URL
 * handler factory for http and https. Its SandboxHandler loads the framework's handler from the
 * class loader that beforeTest publishes in sandboxLoader for the current test.
 */
package com.obdaren.mopar.ownersapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Robolectric as the app's host, in Android's start order: the content providers the manifest
 * declares are installed before Application.onCreate (which reads their static contentUri). URL
 * manifest's normal permissions are granted from install (InstallGrants). URL
 * connections are Android's own (its OkHttp-based handlers from the framework): the JVM's refuse,
 * for example, a GET in chunked streaming mode that Android sends.
 */
public class AppRunner extends RobolectricTestRunner {

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM, a second call throwing an
     * Error, so this flag keeps later tests from calling it again.
     */
    private static boolean urlFactorySet;
    /**
     * Volatile because beforeTest writes it on the test thread while connections may be opened
     * from the app's background threads.
     */
    private static volatile ClassLoader sandboxLoader;

    /**
     * The JVM keeps one handler per protocol for good; this one opens each connection with the
     * framework's handler of the current test's sandbox.
     */
    private static class SandboxHandler extends URLStreamHandler {
        /**
         * The handler is bound to the loader it was made from; when sandboxLoader moves on to a
         * new test's loader, the handler and method are built again.
         */
        private final String handlerClass;
        private ClassLoader loader;
        private URLStreamHandler handler;
        private Method open;

        SandboxHandler(String handlerClass) {
            this.handlerClass = handlerClass;
        }

        /**
         * Both overloads are synchronized, so concurrent connections see loader, handler and open
         * change together.
         */
        @Override
        protected synchronized URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected synchronized URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            try {
                // Compared by identity: the first connection after a new sandbox loads the handler
                // class from that sandbox, so it uses that test's instrumented framework classes.
                if (loader != sandboxLoader) {
                    loader = sandboxLoader;
                    handler = (URLStreamHandler) loader.loadClass(handlerClass).getConstructor().newInstance();
                    // openConnection is protected in URLStreamHandler, so it is called through
                    // reflection after setAccessible.
                    open = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class, Proxy.class);
                    open.setAccessible(true);
                }
                return (URLConnection) open.invoke(handler, url, proxy);
            } catch (ReflectiveOperationException e) {
                // Reflection failures, an exception thrown inside the framework's handler among
                // them (it arrives wrapped in InvocationTargetException), reach the caller as an
                // IOException.
                throw new IOException(e);
            }
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Android's System.logE/logW, which the framework's own classes call (its HTTP stack logs an
     * ignored null header with logW(String)), print as Robolectric prints them, in each form.
     */
    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        for (Interceptor i : super.findInterceptors()) {
            // Robolectric's own System log interceptor is left out, so SystemLog alone matches
            // logE and logW.
            if (!(i instanceof AndroidInterceptors.SystemLogInterceptor)) interceptors.add(i);
        }
        interceptors.add(new SystemLog());
        return interceptors;
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        // Added to each test's shadows, so InstallGrants is in effect from the app's start.
        return new Class<?>[]{InstallGrants.class};
    }

    /** The framework's HTTP stack is instrumented too, so that its System.logW calls reach SystemLog. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeps the base configuration and adds the com.android.okhttp. prefix to the instrumented
        // packages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.android.okhttp.")
                .build();
    }

    public static class SystemLog extends Interceptor {
        public SystemLog() {
            // Matches calls to System.logE and System.logW whatever their argument list.
            super(new MethodRef(System.class, "logE"), new MethodRef(System.class, "logW"));
        }

        public static void logE(String message) {
            System.err.println("System.logE: " + message);
        }

        public static void logE(String message, Throwable t) {
            System.err.println("System.logE: " + message);
            t.printStackTrace();
        }

        public static void logW(String message) {
            System.err.println("System.logW: " + message);
        }

        public static void logW(String message, Throwable t) {
            System.err.println("System.logW: " + message);
            t.printStackTrace();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                // This function form prints only the first argument, the message, so any Throwable
                // passed with it is not printed here, unlike in the static overloads.
                System.err.println("System." + signature.methodName + ": " + params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Finds the static overload of the same name and method type, so each of the four
            // forms goes to its own method; any other signature throws NoSuchMethodException.
            return MethodHandles.lookup().findStatic(SystemLog.class, methodName, type);
        }
    }

    /** Each test runs in a fresh sandbox, as each start of the app on a device is a fresh process. */
    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        try {
            // Reaches the private sandboxManager and its sandboxesByKey cache by reflection and
            // empties it, so super.getSandbox has to build a new sandbox; if those fields are not
            // found, the test fails with IllegalStateException.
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
        // Set before super.beforeTest sets up the application, so the providers are installed
        // before Application.onCreate; it is called reflectively because the environment's class
        // belongs to the sandbox.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // Published after the base setup, so connections opened from here on load their handlers
        // from this test's loader.
        sandboxLoader = sandbox.getRobolectricClassLoader();
        if (!urlFactorySet) {
            // Only http and https get a SandboxHandler; returning null for other protocols leaves
            // them to the JVM's handlers.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new SandboxHandler("com.android.okhttp.HttpsHandler")
                    : "http".equals(protocol) ? new SandboxHandler("com.android.okhttp.HttpHandler") : null);
            urlFactorySet = true;
        }
    }
}
