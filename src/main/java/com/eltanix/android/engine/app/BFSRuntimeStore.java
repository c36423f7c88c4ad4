/*
 * Keeps a process-wide map from string keys to shared runtime objects such as the main activity,
 * application, handler, thread and engine. Every typed getter and setter goes through set and get,
 * so all access to the map is serialized on the class lock. Getters cast the stored object to
 * their type, so a value stored under one of these keys through set with another type fails at
 * that cast.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;

import java.util.HashMap;

public class BFSRuntimeStore
{
    public final static String MAIN_ACTIVITY_INSTANCE = "__runtime_main_activity";
    public final static String MAIN_APPLICATION_INSTANCE = "__runtime_main_application";
    public final static String MAIN_HANDLER_INSTANCE = "__runtime_main_handler";
    public final static String MAIN_THREAD_INSTANCE = "__runtime_main_thread";
    public final static String ENGINE_INSTANCE = "__engine_instance";

    /**
     * Static, so entries outlive any single activity, and the map holds a strong reference to each
     * one until a caller passes null for that key.
     */
    private static HashMap<String, Object> m_store = new HashMap<String, Object>();

    // A null object removes the key from the store.
    public static synchronized void set(String key, Object object)
    {
        // Null or empty keys only log a warning; nothing is stored or removed for them.
        if (key == null || key.length() == 0) {
            BFSDebug.w("jengine", "BFSRuntimeStore.add(): Illegal key: " + key);
        }
        else {
            if (object != null) {
                m_store.put(key, object);
            }
            else {
                m_store.remove(key);
            }
        }
    }

    public static synchronized Object get(String key)
    {
        Object retVal = null;
        // A null key skips the lookup, so a null key and a key that was never set both return
        // null.
        if (key != null) {
            retVal = m_store.get(key);
        }
        return retVal;
    }

    public static Activity getMainActivityInstance()
    {
        // Returns null until setMainActivityInstance has been given a non-null activity, or after
        // it was given null.
        return (Activity) get(MAIN_ACTIVITY_INSTANCE);
    }

    public static void setMainActivityInstance(Activity instance)
    {
        set(MAIN_ACTIVITY_INSTANCE, instance);
    }

    public static Application getMainApplicationInstance()
    {
        return (Application) get(MAIN_APPLICATION_INSTANCE);
    }

    public static void setMainApplicationInstance(Application instance)
    {
        set(MAIN_APPLICATION_INSTANCE, instance);
    }

    public static Handler getMainHandlerInstance()
    {
        return (Handler) get(MAIN_HANDLER_INSTANCE);
    }

    public static void setMainHandlerInstance(Handler instance)
    {
        set(MAIN_HANDLER_INSTANCE, instance);
    }

    public static Thread getMainThreadInstance()
    {
        return (Thread) get(MAIN_THREAD_INSTANCE);
    }

    public static void setMainThreadInstance(Thread instance)
    {
        set(MAIN_THREAD_INSTANCE, instance);
    }

    public static BFSEngine getEngineInstance()
    {
        return (BFSEngine) get(ENGINE_INSTANCE);
    }

    public static void setEngineInstance(BFSEngine instance)
    {
        set(ENGINE_INSTANCE, instance);
    }
}
