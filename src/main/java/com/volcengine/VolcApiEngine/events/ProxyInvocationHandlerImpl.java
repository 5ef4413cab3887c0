/*
 * Serves as the invocation handler behind a dynamic proxy for a given class, tied to one instance
 * id and a list of listened event names. Each call is resolved in a fixed order. First, hashCode,
 * equals and toString are answered locally. Next, void methods named in the listen list are sent
 * as events through the MessageSender. On Android API 26 and above, default interface methods run
 * their own body. Any other call goes to a backing instance built with the no-arg constructor for
 * concrete classes. When none applies, the call returns a primitive's zero value and null
 * otherwise.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyInvocationHandlerImpl implements InvocationHandler {
    private static final VolcLogger logger = VolcLogger.getInstance();
    
    private final Class<?> proxyInterface;
    private final MessageSender msgClient;
    /**
     * Stays null for interfaces, abstract classes or failed construction, which leaves the
     * fallback return values.
     */
    private Object instance;
    private final String instanceId;
    private final List<String> listenEvents;

    /**
     * args[0] has the same format that BeanFactory.createClassImpl expects: an ArrayList of String
     * event names.
     */
    public ProxyInvocationHandlerImpl(MessageSender msgClient, Class<?> cls, String instanceId, Object[] args) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s", 
            cls.getName(), instanceId);
        this.msgClient = msgClient;
        this.proxyInterface = cls;
        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            // Interface or abstract class can't create instance
            logger.debug("[ProxyInvocationHandler] Skipping instance creation for interface/abstract class: %s", cls.getName());
        } else {
            try {
                // Class.newInstance needs an accessible no-arg constructor.
                this.instance = cls.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("[ProxyInvocationHandler] Failed to create instance for concrete class %s: %s. This usually indicates that the class has no accessible no-arg constructor or is not accessible. Please check the implementation.", 
                    cls.getName(), e.getMessage());
            }
        }
        this.instanceId = instanceId;
        Object[] listenEventsArray = ((ArrayList<?>) args[0]).toArray();
        String[] listenEvents = Arrays.copyOf(listenEventsArray, listenEventsArray.length, String[].class);
        this.listenEvents = Arrays.asList(listenEvents);
        logger.debug("[ProxyInvocationHandler] Registered events: %s", Arrays.toString(listenEvents));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] callbackArgs) throws Throwable {
        String methodName = method.getName();
        // Proxies pass null for methods with no parameters; an empty array keeps event sending,
        // invokeWithArguments and method.invoke working.
        if (callbackArgs == null) callbackArgs = new Object[]{};
        if (methodName.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            // The proxy's own identity hash, which stays the same across calls and matches the
            // identity equals below.
            return System.identityHashCode(proxy);
        } else if (methodName.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            // Identity comparison: a proxy equals only itself.
            return proxy == callbackArgs[0];
        } else if (methodName.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return proxyInterface.getName();
        }

        // Both conditions must hold; for example, a listened "onData" that returns String is not
        // sent as an event and continues to the checks below.
        if (listenEvents.contains(methodName) && method.getReturnType() == Void.TYPE) {
            logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s", methodName, Arrays.toString(callbackArgs));
            msgClient.sendEvent(instanceId, methodName, callbackArgs);
            return null;
        }

        // Method.isDefault exists only from API 26 (O); on older devices default methods go to the
        // backing instance or the fallback values.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && method.isDefault()) {
            logger.debug("[ProxyInvocationHandler] Handling default method: %s", methodName);
            try {
                method.setAccessible(true);
                // unreflectSpecial runs the interface's own default body without dispatching
                // through the proxy again, which would otherwise re-enter this handler.
                MethodHandle handle = MethodHandles.lookup().unreflectSpecial(method, proxyInterface);
                return handle.bindTo(proxy).invokeWithArguments(callbackArgs);
            } catch (Throwable t) {
                logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s", t.getMessage());
                // Rethrown so the caller of the proxied method sees the failure.
                throw t;
            }
        }

        if (instance != null) {
            try {
                // Reflection errors and exceptions thrown by the method are logged, and the call
                // then falls through to the default return values.
                return method.invoke(instance, callbackArgs);
            } catch (Exception e) {
                logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s", e.getMessage());
            }
        }

        Class<?> returnType = method.getReturnType();
        // A primitive return type gets its zero value (0, 0L, false, ...), which the proxy can
        // unbox; void and reference types get null.
        if (returnType.isPrimitive() && returnType != void.class) {
            logger.debug("[ProxyInvocationHandler] Returning default %s value for method: %s", returnType, methodName);
            return Array.get(Array.newInstance(returnType, 1), 0);
        }
        
        logger.debug("[ProxyInvocationHandler] Returning null for method: %s", methodName);
        return null;
    }
}
