/*
 * Receives events as a name paired with a string-encoded event object.
 */
package com.volcengine.VolcApiEngine;

public interface IEventReceiver {
    void OnEvent(String eventName, String eventObject);

}
