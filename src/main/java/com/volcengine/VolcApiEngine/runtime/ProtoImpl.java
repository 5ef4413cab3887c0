/*
 * Converts values between Java and a remote side that refers to objects by string ids. encodeArg
 * turns Java values into scalars, collections, JSON objects or instance handles, and gives each
 * object that is not sent by value a UUID. basicDecode and decodeArgs reverse this: JSON maps
 * tagged with "_type" are resolved back to registered instances, variables, enums or byte arrays.
 * Under one shared lock, idMapInstance and instanceMapId mirror each other, instanceTypes records
 * whether each id is AUTOMATIC or MANUAL, and dependencyGraph records the ids encoded as its
 * children. destroyInstance walks that graph to drop an object and its cascading AUTOMATIC
 * descendants, then marks the id destroyed.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.VolcApiEnginePool;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtoImpl {



    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Monitor taken by encodeInstance, decodeInstance, addDependency, destroyInstance and dispose.
     * Java monitors are reentrant, so destroyInstance can call decodeInstance while already
     * holding it.
     */
    private final Object lock = new Object();
    /**
     * Static, so this set is shared by every ProtoImpl in the process, and dispose on any one of
     * them clears it for all.
     */
    private static final Set<String> destroyedInstanceIds = new HashSet<>();
    public NativeVariableManager variableManager = new NativeVariableManager();
    public HashMap<String, Object> idMapInstance = new HashMap<String, Object>();
    /**
     * Keyed by the object's own equals and hashCode, so two equal objects resolve to the same id.
     */
    public HashMap<Object, String> instanceMapId = new HashMap<>();
    /**
     * Only consulted in encodeArg, to send registered enum-like classes by name.
     */
    public SerializeHelper helper = new SerializeHelper();
    // 组件ID -> 依赖的组件ID的映射
    private final Map<String, Set<String>> dependencyGraph = new HashMap<>();
    // 组件ID -> 组件类型的映射
    private final Map<String, Spec.InstanceType> instanceTypes = new HashMap<>();

    /**
     * Encodes each top-level argument with jsonAble set and no parent id, so eligible objects
     * become JSON. Null or empty input yields a new empty array, not null.
     */
    public Object[] encodeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            logger.debug("[ProtoImpl] Args is null or empty");
            return new Object[]{};
        }

        ArrayList<Object> res = new ArrayList<>();
        for (Object arg : args) {
            res.add(encodeArg(arg, true, null));
        }

        logger.debug("[ProtoImpl] Successfully encoded args: %s", res);
        return res.toArray();
    }
    public Object encodeArg(Object arg) {
        return encodeArg(arg, false, null);
    }
    public Object encodeArg(Object arg, boolean jsonAble) {
        return encodeArg(arg, jsonAble, null);
    }
    /**
     * Dispatches on the runtime class in a fixed order. The order matters: a List is also a
     * Collection, so it must be caught first to keep its order as an ArrayList rather than become
     * a HashSet. parentInstanceId is the id under which nested handles are recorded as
     * dependencies.
     */
    public Object encodeArg(Object arg, boolean jsonAble, String parentInstanceId) {
        logger.debug("[ProtoImpl] Encoding arg: %s with jsonAble: %b", arg, jsonAble);
        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }
        // When no parent is given, the argument's own registered id, if any, is used, so children
        // of an already registered object become its dependencies.
        if (parentInstanceId == null) {
            parentInstanceId = instanceMapId.get(arg);
        }

        Class<?> clazz = arg.getClass();

        if (clazz.equals(String.class)
                || clazz.equals(Integer.class)
                || clazz.equals(Float.class)
                || clazz.equals(Double.class)
                || clazz.equals(Boolean.class)
        ) {
            logger.debug("[ProtoImpl] Arg is primitive type");
            return arg;
        } else if (clazz.equals(Long.class)) {
            return arg.toString();
        } else if (clazz.isEnum()) {
            try {
                Method method = arg.getClass().getDeclaredMethod("value");
                method.setAccessible(true);
                int enumValue = (int)method.invoke(arg);
                return enumValue;
            } catch (Exception e) {
                return ((Enum<?>)arg).ordinal();
            }
        } else if (ByteBuffer.class.isAssignableFrom(clazz)) {
            return Spec.ArgBuffer.fromBuffer((ByteBuffer) arg);
        } else if (arg instanceof byte[]) {
            // Sent as Base64, the form in which byte arrays also arrive.
            return Spec.ArgBuffer.fromBuffer(ByteBuffer.wrap((byte[]) arg));
        } else if (clazz.isArray()) {
            // Read through Array so primitive arrays such as int[] work as well.
            ArrayList<Object> spec = new ArrayList<>();
            for (int i = 0; i < Array.getLength(arg); i++) {
                spec.add(encodeArg(Array.get(arg, i), jsonAble, parentInstanceId));
            }
            return spec.toArray();
        } else if (List.class.isAssignableFrom(clazz)) {
            List<?> list = (List<?>)arg;
            List<Object> spec = new ArrayList<>();
            for (Object child : list) {
                spec.add(encodeArg(child, jsonAble, parentInstanceId));
            }
            return spec;
        } else if (Collection.class.isAssignableFrom(clazz)) {
            Collection<?> collection = (Collection<?>)arg;
            Collection<Object> spec = new HashSet<>();
            for (Object child : collection) {
                spec.add(encodeArg(child, jsonAble, parentInstanceId));
            }
            return spec;
        } else if (Map.class.isAssignableFrom(clazz)) {
            Map<?, ?> map = (Map<?, ?>)arg;
            Map<Object, Object> spec = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                spec.put(key, encodeArg(value, jsonAble, parentInstanceId));
            }
            return spec;
        } else if (helper.isEnumLikeClass(clazz)) {
            return encodeEnumLikeClass(clazz);
        } else {
            // JSON is only attempted when the caller asked for it and isJsonAble accepts the
            // object; otherwise the object becomes a MANUAL handle below.
            if (jsonAble && isJsonAble(arg)) {
                try {
                    logger.debug("[ProtoImpl] Converting object to JSON");
                    Spec.InstanceType instanceType = Spec.InstanceType.AUTOMATIC;

                    if (arg instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) arg;
                        Object instanceTypeObj = map.get("instanceType");
                        if (instanceTypeObj != null &&
                                "manual".equals(instanceTypeObj.toString().toLowerCase())) {
                            instanceType = Spec.InstanceType.MANUAL;
                        }
                    }

                    // The object is registered, or its existing id reused, before its fields are
                    // walked, so the id exists to serve as the parent of nested values.
                    Spec.ArgInstance arg_instance = encodeInstance(arg, instanceType);
                    if (parentInstanceId != null) {
                        logger.debug("[ProtoImpl] Adding dependency from %s to %s", parentInstanceId, arg_instance._instanceId);
                        addDependency(parentInstanceId, arg_instance._instanceId);
                    }
                    // JsonHelper supplies the base JSON; the field loop below only overwrites the
                    // entries it re-encodes.
                    JSONObject json = JsonHelper.toJSONObject(arg);
                    List<Field> fields = new ArrayList<>();
                    // Only fields declared on the runtime class itself are walked; superclass
                    // fields keep whatever JsonHelper produced.
                    if (clazz != Object.class) {
                        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
                    }
                    for (Field f : fields) {
                        if (Modifier.isStatic(f.getModifiers())) {
                            continue;
                        }
                        f.setAccessible(true);
                        String fieldName = f.getName();
                        Object fValue = null;
                        try {
                            fValue = f.get(arg);
                        } catch (Exception e) {
                            // TODO 获取值异常，我们不应该吞吃掉呀
                            logger.error("[ProtoImpl] Exception getting field value: %s", e.getMessage());
                            continue;
                        }
                        // Fields holding JSON-able values, arrays or enums are re-encoded with
                        // this object's id as parent, so handles nested inside them become its
                        // dependencies. For example, an enum field whose value() is 3 is replaced
                        // by 3.
                        if (fValue != null && (isJsonAble(fValue) || fValue.getClass().isArray() || fValue.getClass().isEnum())) {
                            fValue = encodeArg(fValue, jsonAble, arg_instance._instanceId);
                            json.put(fieldName, fValue);
                        }
                    }
                    // The id and type markers travel with the JSON so the other side can refer
                    // back to this registered object.
                    json.put("_instanceId", arg_instance._instanceId);
                    json.put("_type", arg_instance._type);
                    return json;
                } catch (Exception e) {
                    // After a failure, control falls through to the handle path. Because the
                    // object was already registered above, encodeInstance returns the same id, and
                    // the AUTOMATIC type recorded earlier stays.
                    logger.error("[ProtoImpl] Exception converting %s to JSON: %s", arg.getClass(), e.getMessage());
                }
            }
            // Objects not sent by value become MANUAL handles, which a cascade started from an
            // AUTOMATIC parent keeps rather than destroys.
            Spec.ArgInstance spec = encodeInstance(arg, Spec.InstanceType.MANUAL);
            if (parentInstanceId != null) {
                logger.debug("[ProtoImpl] Adding dependency from %s to %s", parentInstanceId, spec._instanceId);
                addDependency(parentInstanceId, spec._instanceId);
            }
            return spec;
        }
    }

    public Object encodeEnumLikeClass(Class<?> clazz) {
        return clazz.getName();
    }

    /**
     * Only strings, boxed Integer, Long, Float, Double and Boolean, and classes listed in
     * Util.JsonAbleClass return true. Every other object returns false, whether it is registered,
     * an android.* class or anything else.
     */
    public boolean isJsonAble(Object arg) {
        if (arg == null) {
            return false;
        }
        if (arg instanceof String ||
                arg instanceof Integer ||
                arg instanceof Long ||
                arg instanceof Float ||
                arg instanceof Double ||
                arg instanceof Boolean) {
            return true;
        }
        if (Util.JsonAbleClass.contains(arg.getClass())) {
            return true;
        }
        if (instanceMapId.get(arg) != null) {
            return false;
        }
        if (arg.getClass().getName().startsWith("android.")) {
            return false;
        }
        String name = arg.getClass().getName().toLowerCase();
        // TODO 这个判断可移除？
        if(name.contains("view")) {
            return false;
        }
        return false;
    }

    public Spec.ArgInstance encodeInstance(Object instance) {
        String instanceId = Util.uuid();
        return encodeInstance(instance, instanceId, Spec.InstanceType.MANUAL);
    }

    public Spec.ArgInstance encodeInstance(Object instance, Spec.InstanceType instanceType) {
        String instanceId = Util.uuid();
        return encodeInstance(instance, instanceId, instanceType);
    }

    /**
     * Idempotent per object. If the object is already registered, a handle to the old id is
     * returned, and both the passed id and instanceType are ignored, so the first registration
     * fixes the type. Otherwise all three maps are written together under the lock so they stay in
     * step.
     */
    public Spec.ArgInstance encodeInstance(Object instance, String instanceId, Spec.InstanceType instanceType) {
        synchronized (lock) {
            String existingId = instanceMapId.get(instance);
            if (existingId != null) {
                logger.debug("[ProtoImpl] Found existing instance ID: %s", existingId);
                return Spec.ArgInstance.fromId(existingId);
            }

            logger.debug("[ProtoImpl] Generated new instance ID: %s, type: %s", instanceId, instanceType);
            idMapInstance.put(instanceId, instance);
            instanceMapId.put(instance, instanceId);
            instanceTypes.put(instanceId, instanceType);

            Spec.ArgInstance spec = new Spec.ArgInstance(instanceId);
            logger.debug("[ProtoImpl] Successfully registered instance: %s", instanceId);
            return spec;
        }
    }

    // 带泛型处理的方法
    public ArrayList<Object> decodeArgs(Object[] args, Class<?>[] parameterTypes) {
        if (args == null) {
            return new ArrayList<>();
        }

        ArrayList<Object> decoded = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            Class<?> targetType = i < parameterTypes.length ? parameterTypes[i] : Object.class;
            decoded.add(decodeArg(args[i], targetType));
        }
        return decoded;
    }

    public ArrayList<Object> decodeArgs(Object[] args) {
        return decodeArgs(args, new Class[0]);
    }

    // 核心解码方法
    private Object decodeArg(Object arg, Class<?> targetType) {
        Object decoded = basicDecode(arg);
        // An instance handle this engine does not hold may belong to another engine.
        if (decoded == arg && arg instanceof JSONObject map && Spec.ARG_TYPE.INSTANCE.equals(map.getString("_type"))) {
            decoded = VolcApiEnginePool.getInstance().decodeArg(arg, this);
        }
        return adaptType(decoded, targetType);
    }

    /**
     * A JSONObject without "_type" is returned as it is, with its nested values left undecoded. A
     * JSONArray becomes an ArrayList whose elements are each decoded recursively.
     */
    private Object basicDecode(Object input) {
        if (input == null) return null;

        // 基础类型直接返回
        if (input instanceof String ||
                input instanceof Boolean ||
                input instanceof Number) {
            return input;
        }

        // 处理 Map 类型
        if (input instanceof JSONObject map) {
            if (!map.containsKey("_type")) {
                // 处理普通 JSON映射
                return map;
            } else {
                // 处理包含特殊类型标记的 Map
                return handleSpecialTypes(map);
            }
        }

        // 处理 List 类型
        if (input instanceof JSONArray array) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                result.add(basicDecode(array.get(i)));
            }
            return result;
        }

        return input;
    }

    // 处理特殊类型标记
    private Object handleSpecialTypes(JSONObject map) {
        String type = map.getString("_type");
        if (type == null) {
            return map;
        }

        switch (type) {
            // With a service name the lookup can fall back to views. In both cases an id that
            // resolves to nothing returns the marker map itself rather than null. The
            // single-argument lookup throws for destroyed ids.
            case Spec.ARG_TYPE.INSTANCE:
                String instanceId = map.getString("_instanceId");
                String serviceName = map.getString("_serviceName");
                Object instance = null;
                if (serviceName != null) {
                    instance = decodeInstance(instanceId, serviceName);
                } else {
                    instance = decodeInstance(instanceId);
                }
                return instance == null ? map : instance;

            case Spec.ARG_TYPE.VARIABLE:
                String varName = map.getString("_varName");
                return decodeVariable(varName);

            // "_enumName" carries the class name, "_value" the number and "_name" the constant
            // name; decodeEnum tries the name first.
            case Spec.ARG_TYPE.ENUM:
                String enumClzName = map.getString("_enumName");
                Integer enumOrdinal = map.getInteger("_value");
                String enumName = map.getString("_name");
                return decodeEnum(enumClzName, enumOrdinal, enumName);

            case Spec.ARG_TYPE.BASE64:
                return decodeBase64(map);

            case Spec.ARG_TYPE.ASSET:
                return decodeAsset(map);

            // Unrecognised markers leave the map intact for the callee to interpret.
            default:
                // 处理未知类型，返回原数据
                return map;
        }
    }

    // 类型适配
    private Object adaptType(Object decoded, Class<?> targetType) {
        if (decoded == null || targetType == Object.class) {
            return decoded;
        }

        // 处理数组类型
        if (targetType.isArray() && decoded instanceof Collection) {
            return convertToTypedArray((Collection<?>) decoded, targetType);
        }

        // 处理泛型集合
        if (Collection.class.isAssignableFrom(targetType)) {
            return decoded; // 原样返回
        }

        // 处理数字类型转换
        if (decoded instanceof Number) {
            return convertNumber((Number) decoded, targetType);
        }

        return decoded;
    }

    /**
     * Conversion uses Number's xxxValue methods, so 3.9 to int gives 3. Targets such as
     * short.class or String receive the Number unchanged.
     */
    private Object convertNumber(Number value, Class<?> targetType) {
        if (targetType == Integer.class || targetType == int.class) {
            return value.intValue();
        } else if (targetType == Long.class || targetType == long.class) {
            return value.longValue();
        } else if (targetType == Double.class || targetType == double.class) {
            return value.doubleValue();
        } else if (targetType == Float.class || targetType == float.class) {
            return value.floatValue();
        }
        return value;
    }

    // 转换为具体数组类型
    private Object convertToTypedArray(Collection<?> collection, Class<?> arrayType) {
        Class<?> componentType = arrayType.getComponentType(); // 获取组件类型
        Object array = Array.newInstance(componentType, collection.size());
        int i = 0;
        for (Object item : collection) {
            // 递归处理每个元素
            Object adaptedItem = adaptType(item, componentType);

            try {
                Array.set(array, i++, adaptedItem);
            } catch (IllegalArgumentException e) {
                logger.error("[ProtoImpl] Type mismatch at index %d: %s cannot be cast to %s",
                        i - 1, adaptedItem != null ? adaptedItem.getClass() : "null", componentType);
                throw e;
            }
        }
        return array;
    }

    /**
     * Resolves markers only; no type adaptation, so numbers keep whatever boxed type the JSON
     * parser produced.
     */
    public Object decodeArg(Object arg) {
        return basicDecode(arg);
    }


    /**
     * Reads the payload from "_value". Android's Base64.decode throws IllegalArgumentException on
     * malformed input, and that exception propagates.
     */
    private byte[] decodeBase64(JSONObject value) {
        String base64 = value.getString("_value");
        if (base64 == null) {
            return null;
        }
        return Base64.decode(base64, Base64.DEFAULT);
    }
    /**
     * The destroyed check comes before the lookup, so a destroyed id always throws
     * IllegalStateException, while an id that was never registered simply returns null.
     */
    public Object decodeInstance(String instanceId) {
        synchronized (lock) {
            if (isInstanceDestroyed(instanceId)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
            }
            return idMapInstance.get(instanceId);
        }
    }
    /**
     * Unlike the single-argument form, a live map entry or a view found for a "$View" service name
     * wins over the destroyed mark; the exception is thrown only when nothing is found.
     */
    public Object decodeInstance(String instanceId, String serviceName) {
        synchronized (lock) {
            Object instance = idMapInstance.get(instanceId);
            if (instance == null && serviceName != null && serviceName.startsWith("$View")) {
                instance = VolcViewManager.getViewById(instanceId);
            }
            if (instance == null && isInstanceDestroyed(instanceId)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
            }
            return instance;
        }
    }
    public Object decodeVariable(String varName) {
        return variableManager.getVar(varName, null);
    }
    /**
     * A missing class arrives wrapped in RuntimeException; a class that exists but is not an enum
     * throws its own RuntimeException.
     */
    public Enum<?> decodeEnum(String enumClzName, Integer enumOrdinal, String enumName) {
        Class<?> clz;
        try {
            clz = Class.forName(enumClzName);
            if (!clz.isEnum()) {
                throw new RuntimeException("class " + enumClzName + " is not enum.");
            }
            Class<? extends Enum> enumClass = clz.asSubclass(Enum.class);
            return decodeEnum(enumClass, enumOrdinal, enumName);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Matching order: exact constant name first, then a constant whose declared "value" field
     * equals the number, then one whose ordinal equals it. With A(10), B(20) and number 1, B
     * matches by ordinal; with A(1), B(0) and number 0, B matches by value. A Long-typed value
     * field never equals the Integer. Constants with their own class body have no such declared
     * field and match by ordinal only.
     */
    public Enum<?> decodeEnum(Class<? extends Enum> enumClz, Integer enumOrdinal, String enumName) {
        try {
            if (enumName != null) {
                try {
                    return Enum.valueOf(enumClz, enumName);
                } catch (Exception e) {}
            }
            if (enumOrdinal != null) {
                Method method = enumClz.getMethod("values");
                Enum<?>[] enumConstants = (Enum<?>[]) method.invoke(null);
                for (Enum<?> enumItem : enumConstants) {
                    try {
                        Field valueField = enumItem.getClass().getDeclaredField("value");
                        valueField.setAccessible(true);

                        Object valObj = valueField.get(enumItem);
                        if (valObj != null && valObj.equals(enumOrdinal)) {
                            return enumItem;
                        }
                    } catch (Exception e) {}
                }
                // not every enum has a 'value' field, so fall back to the ordinal
                for (Enum<?> enumItem : enumConstants) {
                    if (enumItem.ordinal() == (int) enumOrdinal) {
                        return enumItem;
                    }
                }
            }

            // Reached when the name is absent or unknown and no constant matched the number,
            // including when the number is null.
            throw new RuntimeException("invalid enum value: " + enumOrdinal + " or " + enumName);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * A static field with the given name is returned as the value; a non-static one throws. If no
     * such field exists, a public single-String constructor is invoked with the name instead. If
     * that is missing or fails, the problem is logged and null is returned.
     */
    public Object decodeEnumLikeClass(Class<?> objectClass, String fieldName) {
        if (fieldName == null) {
            return null;
        }
        try {
            Field field = objectClass.getDeclaredField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new RuntimeException("class " + objectClass.getName() + " Field " + fieldName + " is not static.");
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (NoSuchFieldException e) {
            try {
                Constructor<?> constructor = objectClass.getConstructor(String.class);
                return constructor.newInstance(fieldName);
            } catch (NoSuchMethodException ex) {
                VolcLogger.getInstance().warn("Class " + objectClass.getName() + " does not have a constructor with a single String parameter.");
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                VolcLogger.getInstance().error("Failed to instantiate an object of class " + objectClass.getName() + ": " + ex.getMessage());
            }
            return null;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + fieldName + " in " + objectClass.getName(), e);
        }
    }
    /**
     * The source map (with its "uri") is handed on, so a Bitmap parameter loads it through
     * AssetHelper.
     */
    public Object decodeAsset(JSONObject asset) {
        return asset;
    }
    /**
     * Besides this object's maps, this also empties the static destroyed-id set, so previously
     * destroyed ids decode normally afterwards.
     */
    public void dispose() {
        logger.debug("[ProtoImpl] Clearing all maps");
        synchronized (lock) {
            dependencyGraph.clear();
            instanceTypes.clear();
            idMapInstance.clear();
            instanceMapId.clear();
            destroyedInstanceIds.clear();
        }

        logger.debug("[ProtoImpl] Successfully cleared all data");
    }

    // 添加依赖关系
    public void addDependency(String sourceId, String targetId) {
        synchronized (lock) {
            Set<String> dependencies;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dependencies = dependencyGraph.computeIfAbsent(sourceId, k -> new HashSet<>());
            } else {
                dependencies = dependencyGraph.get(sourceId);
                if (dependencies == null) {
                    dependencies = new HashSet<>();
                    dependencyGraph.put(sourceId, dependencies);
                }
            }
            dependencies.add(targetId);
            logger.debug("[ProtoImpl] Added dependency: %s -> %s", sourceId, targetId);
        }
    }

    // 清理依赖链
    private void cleanupDependencyChain(String instanceId, Set<String> visited) {
        logger.debug("[ProtoImpl] Starting cleanup dependency chain for instance: %s", instanceId);
        if (visited.contains(instanceId)) {
            logger.debug("[ProtoImpl] Instance %s has already visited, skipping", instanceId);
            return;
        }
        visited.add(instanceId);
        logger.debug("[ProtoImpl] added instance %s to visited set", instanceId);
        Set<String> dependencies = dependencyGraph.get(instanceId);
        if (dependencies != null) {
            logger.debug("[ProtoImpl] Found dependencies for instance: %s", instanceId);
            Spec.InstanceType currentType = instanceTypes.get(instanceId);
            logger.debug("[ProtoImpl] Instance type: %s", currentType);
            // 递归清理所有依赖
            for (String depId : dependencies) {
                Spec.InstanceType depType = instanceTypes.get(depId);
                if (depType != null) {
                    logger.debug("[ProtoImpl] processing dependency %s of type %s", depId, depType);
                    // 如果源是MANUAL，只能递归清理依赖
                    // 如果源是AUTOMATIC，目标是MANUAL，保留
                    // 如果源是AUTOMATIC，目标是AUTOMATIC，则销毁
                    if (currentType == Spec.InstanceType.AUTOMATIC) {
                        if (depType == Spec.InstanceType.AUTOMATIC) {
                            logger.debug("[ProtoImpl] Both source and dependency are AUTOMATIC, cleaning up dependency %s", depId);
                            // The child's chain must be cleaned before the child is destroyed,
                            // because destroyInstanceInternal removes its type and the recursive
                            // call reads that type to decide what to do with grandchildren.
                            cleanupDependencyChain(depId, visited);
                            destroyInstanceInternal(depId);
                        } else {
                            logger.debug("[ProtoImpl] Dependency %s is MANUAL, skipping destruction", depId);
                            continue;
                        }
                    } else {
                        logger.debug("[ProtoImpl] Source is MANUAL, only cleaning dependency chain for %s", depId);
                        cleanupDependencyChain(depId, visited);
                    }
                } else {
                    logger.debug("[ProtoImpl] Instance type not found for dependency: %s", depId);
                }
            }
        } else {
            logger.debug("[ProtoImpl] No dependencies found for instance: %s", instanceId);
        }
        logger.debug("[ProtoImpl] Finished cleanup dependency chain for instance: %s", instanceId);
        // 清理依赖关系
        dependencyGraph.remove(instanceId);
    }

    // 事件发射器清理方法
    private void cleanupEventReceiver(Object instance) {
        if (instance instanceof BeanFactory.EventReceiver) {
            try {
                Field eeField = instance.getClass().getField("ee");
                if (eeField != null) {
                    BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) eeField.get(instance);
                    if (eventEmitter != null) {
                        if (eventEmitter instanceof EventEmitterImpl) {
                            ((EventEmitterImpl) eventEmitter).cleanup();
                        }
                        // 清除引用
                        eeField.set(instance, null);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("[ProtoImpl] Failed to clean up event emitter: %s", e.getMessage());
            }
        }
    }

    /**
     * Does nothing for unregistered ids. It removes only the three instance maps, not
     * dependencyGraph edges or the destroyed mark. Children destroyed through a cascade therefore
     * decode later as null rather than throwing.
     */
    private void destroyInstanceInternal(String instanceId) {
        Object instance = idMapInstance.get(instanceId);
        if (instance == null) return;

        // 清理事件发射器
        cleanupEventReceiver(instance);
        idMapInstance.remove(instanceId);
        instanceMapId.remove(instance);
        instanceTypes.remove(instanceId);
    }

    // 销毁实例
    public void destroyInstance(String instanceId) {
        logger.debug("[ProtoImpl] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[ProtoImpl] Attempted to destroy null instanceId");
            return;
        }
        synchronized (lock) {
            Object instance = decodeInstance(instanceId);
            if (instance == null) {
                logger.warn("[ProtoImpl] Instance not found for id: %s", instanceId);
                return;
            }
            // 清理依赖链
            cleanupDependencyChain(instanceId, new HashSet<>());
            // 清理实例本身
            destroyInstanceInternal(instanceId);
            destroyedInstanceIds.add(instanceId);
        }
        logger.debug("[ProtoImpl] Successfully destroyed instance: %s", instanceId);
    }
    public static boolean isInstanceDestroyed(String instanceId) {
        return destroyedInstanceIds.contains(instanceId);
    }

}
