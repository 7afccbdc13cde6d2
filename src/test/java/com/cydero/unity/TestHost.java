package com.cydero.unity;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.cydero.utils.UnityEventDispatcherController;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric makes a new Application for each test but keeps static state for the whole JVM,
 * and starts no content provider of the manifest. This puts the process-wide state back as a
 * fresh process has it (no activity started, no bridge, the Unity side not yet ready), then starts
 * androidx.startup's provider as Android does at process start, which attaches
 * ProcessLifecycleOwner to this test's application.
 */
public final class TestHost {
    private TestHost() {}

    public static void freshProcess() {
        Object process = ProcessLifecycleOwner.get();
        set(process, "startedCounter", 0);
        set(process, "resumedCounter", 0);
        set(process, "pauseSent", true);
        set(process, "stopSent", true);
        set(CoreMessageBridge.class, "instance", null);
        set(UnitySupport.class, "cyderoPlatformReady", false);
        CoreMessageBridge.setInterfaceImplementation(null);
        ((List<?>) get(UnityEventDispatcherController.getSharedController(), "dispatchers")).clear();
        set(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cydero.monopolygo.androidx-startup");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Object target, String name, Object value) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            field(type, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
