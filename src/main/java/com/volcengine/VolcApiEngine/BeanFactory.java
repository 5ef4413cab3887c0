/*
 * Keeps a static registry that maps a type name to the class that implements it, shared by every
 * factory instance. createClassImpl looks up the implementation for a requested class and builds
 * an EventEmitterImpl from this factory's MessageSender, the instance id and the listened event
 * names. It then passes that emitter to the implementation's constructor. Classes must be
 * registered before creation, and a lookup or construction failure yields null rather than an
 * exception.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BeanFactory {
    public interface EventEmitter {
        void sendEvent(String eventName, Object... args);

        Object sendEventSyncWithResult(String eventName, Object... args);

        void addVar(Object obj);

        void onResult(String traceId, Spec.Return result);
    }

    public interface EventReceiver {
        EventEmitter ee = null;
    }

    /**
     * Keyed by Class.getName(), so registering a second implementation under the same name
     * replaces the first.
     */
    protected static HashMap<String, Class<?>> classImplMap = new HashMap<>();

    public static void register(Class<?> name, Class<?> clsImpl) {
        classImplMap.put(name.getName(), clsImpl);
    }

    /**
     * Registers the class under its direct superclass's name; getSuperclass returns null for
     * interfaces and for Object, so those are silently ignored.
     */
    public static void register(Class<?> clsImpl) {
        Class<?> superClass = clsImpl.getSuperclass();
        if (superClass == null) {
            return;
        }
        classImplMap.put(superClass.getName(), clsImpl);
    }

    private final MessageSender client;

    public BeanFactory(MessageSender client) {
        this.client = client;
    }

    public boolean contains(Class<?> cls) {
        return classImplMap.containsKey(cls.getName());
    }

    /**
     * args[0] must be an ArrayList of String event names; a non-String element makes Arrays.copyOf
     * throw ArrayStoreException, which is not caught here.
     */
    public Object createClassImpl(Class<?> cls, String instanceId, Object[] args) {
        Class<?> impl = classImplMap.get(cls.getName());
        if (impl == null) {
            return null;
        }
        Constructor<?> cons = null;
        try {
            // Only a public constructor whose single parameter is exactly EventEmitter is found.
            cons = impl.getConstructor(EventEmitter.class);
            Object[] listenEventsArray = ((ArrayList<?>) args[0]).toArray();
            String[] listenEvents = Arrays.copyOf(listenEventsArray, listenEventsArray.length, String[].class);
             EventEmitterImpl ee = createEventEmitter(instanceId, listenEvents);
             return cons.newInstance(ee);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
            return null;
        }
    }

    private EventEmitterImpl createEventEmitter(String instanceId, String[] listenEvents) {
        return new EventEmitterImpl(this.client, instanceId, listenEvents);
    }
}
