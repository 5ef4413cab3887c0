/*
 * Converts fastjson object and array trees into org.json trees, plain Object arrays or Java maps.
 * Every value passes through convertValue, which recurses only into nested fastjson objects and
 * arrays. The class also serializes objects to JSON text with fastjson. Nested containers in the
 * map and array results come out as org.json objects, not Java collections. A null element becomes
 * JSONObject.NULL rather than Java null.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class JsonHelper {
    public static org.json.JSONObject convertToOrgJsonObject(com.alibaba.fastjson.JSONObject readableMap) throws JSONException {
        org.json.JSONObject json = new org.json.JSONObject();
        for (Map.Entry<String, Object> val : readableMap.entrySet()) {
            json.put(val.getKey(), convertValue(val.getValue()));
        }
        return json;
    }

    public static org.json.JSONArray convertToOrgJsonArray(com.alibaba.fastjson.JSONArray readableArray) throws JSONException {
        org.json.JSONArray jsonArray = new org.json.JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            Object val = readableArray.get(i);
            jsonArray.put(convertValue(val));
        }
        return jsonArray;
    }

    public static Object[] convertToObjectArrayList(com.alibaba.fastjson.JSONArray readableArray) throws JSONException {
        ArrayList<Object> arrayList = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            Object val = readableArray.get(i);
            arrayList.add(convertValue(val));
        }
        return arrayList.toArray();
    }

    public static Map convertToJavaMap(com.alibaba.fastjson.JSONObject readableMap, Class mapClass) throws JSONException {
        try {
            // The target class must be Map or a subtype; anything else throws a RuntimeException
            // naming the class.
            if (Map.class.isAssignableFrom(mapClass)) {
                Map map;
                // An interface such as Map.class cannot be instantiated, so a HashMap is used; a
                // concrete class needs an accessible no-argument constructor, and an abstract
                // class fails with InstantiationException wrapped in a RuntimeException.
                if (mapClass.isInterface()) {
                    map = new HashMap<>();
                } else {
                    map = (Map) mapClass.newInstance();
                }
                for (Map.Entry<String, Object> val : readableMap.entrySet()) {
                    map.put(val.getKey(), convertValue(val.getValue()));
                }
                return map;
            }
            throw new RuntimeException("invalid class:" + mapClass.getName());
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object convertValue(Object val) throws JSONException {
        if (val == null) {
            // Mapping null to JSONObject.NULL keeps the key present in the org.json output instead
            // of dropping or rejecting it.
            return org.json.JSONObject.NULL;
        } else if (val instanceof Boolean) {
            return val;
        } else if (val instanceof Number) {
            return val;
        } else if (val instanceof String) {
            return val;
        } else if (val.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
            return convertToOrgJsonObject((com.alibaba.fastjson.JSONObject)val);
        } else if (val.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
            return convertToOrgJsonArray((com.alibaba.fastjson.JSONArray)val);
        } else {
            return val;
        }
    }

    public static com.alibaba.fastjson.JSONObject toJSONObject(Object object) throws JSONException {
        // JSON.toJSON returns a fastjson JSONObject only for maps and beans; a list, string or
        // number gives another type, and the cast then throws ClassCastException.
        return (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSON.toJSON(object);
    }

    public static String getJsonString(Object model) {
        // Clearing WriteEnumUsingName from fastjson's default feature mask makes enums serialize
        // by ordinal instead of by name.
        int DEFAULT_GENERATE_FEATURE = com.alibaba.fastjson.JSON.DEFAULT_GENERATE_FEATURE &
                ~SerializerFeature.WriteEnumUsingName.mask;
        return com.alibaba.fastjson.JSON.toJSONString(model, DEFAULT_GENERATE_FEATURE);
    }
}
