/*
 * Keeps a registry of classes that ProtoImpl encodes by class name instead of by value, and
 * declares a matching encode and decode interface.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.ArrayList;

public class SerializeHelper {
    private ArrayList<Class<?>> enumLikeClass = new ArrayList<>();
    public void setIsEnumLikeClass(Class<?> type) {
        enumLikeClass.add(type);
    }
    public boolean isEnumLikeClass(Class<?> type) {
        return enumLikeClass.contains(type);
    }
    public interface Serializer {
        Object encodeArg(Object arg, boolean deep);
        Object decodeArg(Object arg);
    }
}
