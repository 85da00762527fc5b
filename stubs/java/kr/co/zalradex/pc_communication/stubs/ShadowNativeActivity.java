/*
 * Runs the app's native code under Robolectric. onCreate loads a temporary copy of libandroid.so
 * once per class loader, then loads libmain.so and hands it the activity. Motion events reaching
 * the window are passed to the native side, and the input-queue and unload callbacks are forwarded
 * through the returned handle.
 */
package kr.co.zalradex.pc_communication.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for NativeActivity's native loader, which Robolectric lacks: loads the app's native
 * library (target/native/libmain.so) through the libandroid stand-in (stubs/native/android.c),
 * and hands it the activity's lifecycle and the motion events its window gets, as Android's
 * input queue would. Key events stay with the framework, as they do on a device once the native
 * code finishes them unhandled.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    static final String NATIVE_DIR = "target/native";
    private static boolean runtimeLoaded;

    @RealObject NativeActivity nativeActivity;
    private long handle;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Window window = nativeActivity.getWindow();
        window.takeInputQueue(nativeActivity);
        Window.Callback framework = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (args != null && args.length == 1 && args[0] instanceof MotionEvent) {
                        queueMotion((MotionEvent) args[0]);
                        return true;
                    }
                    return method.invoke(framework, args);
                }));
        loadRuntime();
        // Android's NativeActivity takes the library and entry function from the manifest's
        // android.app.lib_name and android.app.func_name meta-data, whereas this always loads
        // target/native/libmain.so and calls ANativeActivity_onCreate.
        handle = nativeLoad(new File(NATIVE_DIR, "libmain.so").getAbsolutePath(), "ANativeActivity_onCreate",
                nativeActivity, nativeActivity.getFilesDir().getAbsolutePath(), Build.VERSION.SDK_INT);
        if (handle == 0)
            throw new UnsatisfiedLinkError("Unable to load native library: libmain.so");
        ReflectionHelpers.setField(nativeActivity, "mNativeHandle", handle);
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    /** Each sandbox loads its own copy: one JVM can't load one file in two class loaders. */
    private static synchronized void loadRuntime() {
        if (runtimeLoaded)
            return;
        try {
            File copy = File.createTempFile("libandroid", ".so");
            copy.deleteOnExit();
            Files.copy(new File(NATIVE_DIR, "libandroid.so").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new UnsatisfiedLinkError(e.toString());
        }
        runtimeLoaded = true;
    }

    private void queueMotion(MotionEvent event) {
        int count = event.getPointerCount();
        float[] xs = new float[count], ys = new float[count];
        int[] toolTypes = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
            toolTypes[i] = event.getToolType(i);
        }
        nativeMotion(handle, event.getAction(), xs, ys, toolTypes);
    }

    @Implementation
    protected void onInputQueueCreatedNative(long handle, long queuePtr) {
        nativeInputQueue(handle, true);
    }

    @Implementation
    protected void onInputQueueDestroyedNative(long handle, long queuePtr) {
        nativeInputQueue(handle, false);
    }

    @Implementation
    protected void unloadNativeCode(long handle) {
        nativeUnload(handle);
    }

    /** ANativeActivity_finish: the activity finishes on its main thread. */
    static void finishFromNative(Activity activity) {
        new Handler(Looper.getMainLooper()).post(activity::finish);
    }

    static native long nativeLoad(String path, String function, NativeActivity activity, String dataPath, int sdkVersion);

    static native void nativeInputQueue(long handle, boolean created);

    static native void nativeMotion(long handle, int action, float[] xs, float[] ys, int[] toolTypes);

    static native void nativeUnload(long handle);

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
