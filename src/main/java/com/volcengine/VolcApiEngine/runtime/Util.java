/*
 * Small static helpers: building an "@native#" id, checking whether a value's class is a String or
 * a boxed primitive, and reducing a reflective Type to its raw Class. It also holds a public list
 * of classes that starts empty.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class Util {

    public static  String uuid(){
        // Math.random text starts with "0.", and substring(3) also drops the first digit. For
        // example, "0.123456789" gives "@native#23456789".
        return  "@native#" + String.valueOf(Math.random()).substring(3);
    }

    public  static  boolean isPrimitiveValue(Object object){
        // null counts as a primitive value.
        if(object==null) return true;
        return isPrimitiveClass(object.getClass());
    }
    public  static  boolean isPrimitiveClass(Class<?> c){
        // Matching is by exact class, so int.class and subclasses of the listed types return
        // false.
        Class<?>[] primitiveClass={Boolean.class,Byte.class,Character.class,String.class,Double.class,Float.class,Integer.class,Long.class,
                Short.class,Void.class};
        for (Class<?> aClass : primitiveClass) {
            if(aClass.equals(c)) return true;
        }
        return false;
    }


    /**
     * A ParameterizedType such as List<String> resolves to List.class. Type variables, wildcards
     * and generic arrays return null.
     */
    public static Class<?> getTypeClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return getTypeClass(((ParameterizedType) t).getRawType());
        }
        return null;
    }

    /**
     * Public and mutable, so any code can add to it. No method of this class reads it.
     */
    public static  final ArrayList<Class<?>> JsonAbleClass = new ArrayList<Class<?>>();

}
