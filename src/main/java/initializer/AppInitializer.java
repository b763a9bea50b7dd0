/*
 * Runs the startup components listed in application metadata, creating each one once and in
 * dependency order. discoverComponents picks the metadata keys whose value equals the
 * androidx_startup string, loads them as classes and keeps those that implement StartupComponent.
 * doInitialize then creates each of these depth-first, creating its declared dependencies first,
 * and caches each result by class in initialized. The shared initializing set tracks the current
 * chain of creations, so a dependency loop is reported instead of recursing forever.
 */
package initializer;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.car.app.g_2;

import com.velnetix.potenzadrive.obd.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import debug.DebugFileWriter;

public final class AppInitializer {
    public final HashSet discovered;
    public final HashMap initialized;
    public final Context context;

    /**
     * One shared instance is built from the first context passed to getInstance; contexts passed
     * in later calls are ignored.
     */
    public static volatile AppInitializer instance;
    public static final Object LOCK = new Object();

    public AppInitializer(Context context) {
        // The application context is kept instead of the caller's, so the instance does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking on the volatile instance.
        if (AppInitializer.instance == null) {
            synchronized (LOCK) {
                if (AppInitializer.instance == null) {
                    AppInitializer.instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle metadata) {
        String startupProviderName = context.getString(R.string.androidx_startup);
        // Null metadata skips both discovery and initialization; empty metadata finds nothing to
        // create.
        if (metadata != null) {
            try {
                String key;
                Set<String> keys = metadata.keySet();
                Iterator iterator = keys.iterator();

                while(true) {
                    if (iterator.hasNext()) {
                        key = (String) iterator.next();
                        String value = metadata.getString(key, null);
                        if (!startupProviderName.equals(value)) {
                            continue;
                        }

                        // A listed class that cannot be loaded raises ClassNotFoundException,
                        // which ends the whole pass wrapped in g_2.
                        Class clazz = Class.forName(key);
                        if (!StartupComponent.class.isAssignableFrom(clazz)) {
                            continue;
                        }

                        this.discovered.add(clazz);
                        continue;
                    }

                    // Discovery finishes before any creation starts, and one fresh initializing
                    // set is shared across all top-level calls.
                    HashSet initializing = new HashSet();
                    iterator = this.discovered.iterator();

                    while(iterator.hasNext()) {
                        Class component = (Class) iterator.next();
                        this.doInitialize(component, initializing);
                    }

                    return;
                }
            } catch (ClassNotFoundException e) {
                throw new g_2((Throwable) e);
            }
        }
    }

    public final Object doInitialize(Class component, HashSet initializing) {
        boolean tracing = DebugFileWriter.isTraceEnabled();

        try {
            if (tracing) {
                Trace.beginSection(component.getSimpleName());
            }
            // A class already on the current creation chain means a loop. For example, if A
            // depends on B and B on A, creating A adds A to the chain, then B's creation reaches A
            // again and throws.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            Object result;
            if (!this.initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Object instance = component.getDeclaredConstructor().newInstance();
                    StartupComponent initializer = (StartupComponent) instance;
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator dependencyIterator = dependencies.iterator();

                        while(dependencyIterator.hasNext()) {
                            Class dependency = (Class) dependencyIterator.next();
                            if (!this.initialized.containsKey(dependency)) {
                                this.doInitialize(dependency, initializing);
                            }
                        }
                    }

                    result = initializer.create(this.context);
                    // A class leaves the chain and its result is cached only after create
                    // succeeds. Any failure, including a cycle error from a dependency, is
                    // rethrown wrapped in g_2.
                    initializing.remove(component);
                    this.initialized.put(component, result);
                } catch (Throwable throwable) {
                    throw new g_2(throwable);
                }
            } else {
                result = this.initialized.get(component);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
