/*
 * Keeps a count of listeners for each event name. Adding increments the count, and removing
 * decrements it only if the name was seen before. An event has a listener only while its count is
 * above zero.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.HashMap;

public class EventEmitter  {
    HashMap<String,Integer> listeners = new HashMap<>();
    public void addListener(String eventName){ 
        Integer num = listeners.get(eventName); 
        if(num==null) num = 0;
        listeners.put(eventName,num+1); 
    }
    public void removeListener(String eventName){ 
        Integer num = listeners.get(eventName); 
        if(num==null) return;
        listeners.put(eventName,num-1); 
    }
    public boolean hasListener(String eventName) {
        Integer num = listeners.get(eventName);
        return num!=null && num>0;
    }
}
