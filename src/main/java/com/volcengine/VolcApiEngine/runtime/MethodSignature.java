/*
 * Keeps a process-wide static registry of reflected methods, keyed first by class name and then by
 * method name. A class's register must be created with createClassMethodRegister before
 * putClassMethod can store anything. Otherwise the put is skipped and returns null, and lookups
 * for unknown classes also return null. Creating a register again for the same class replaces the
 * old one and its methods. Overloads share a name, so only the last registered Method survives
 * under that key.
 */
package com.volcengine.VolcApiEngine.runtime;

import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MethodSignature {
    private static final VolcLogger logger = VolcLogger.getInstance();

    public static class ClassMethodRegister extends HashMap<String, Method> {

        @Nullable
        @Override
        public Method put(String key, Method value) {
            // Every put, whether direct or through putClassMethod, must use the Method's own name
            // as its key; a mismatch is logged and throws RuntimeException before anything is
            // stored.
            if (!value.getName().equals(key)) {
                logger.error("Method name mismatch: expected %s but got %s",
                        key, value.getName());
                throw new RuntimeException(
                        "method is " + key + " but receive signature with name " + value.getName());
            }
            logger.debug("Registering method: %s", key);
            return super.put(key, value);
        }
    }

    public static final HashMap<String, ClassMethodRegister> METHOD_HASH_MAP = new HashMap<>();

    public static ClassMethodRegister createClassMethodRegister(String className) {
        logger.info("Creating new ClassMethodRegister for class: %s", className);
        ClassMethodRegister m = new ClassMethodRegister();
        METHOD_HASH_MAP.put(className, m);
        return m;
    }

    public static Method putClassMethod(String className, String methodName, Method method) {
        ClassMethodRegister m = METHOD_HASH_MAP.get(className);
        if (m == null) {
            return null;
        }
        return m.put(methodName, method);
    }

    public static Method findClassMethod(String className, String methodName) {
        ClassMethodRegister m = METHOD_HASH_MAP.get(className);
        if (m == null) {
            return null;
        }

        Method method = m.get(methodName);
        if (method == null) {
            logger.warn("Method not found: %s.%s", className, methodName);
        } else {
            logger.debug("Found method: %s.%s", className, methodName);
        }
        return method;
    }
}
