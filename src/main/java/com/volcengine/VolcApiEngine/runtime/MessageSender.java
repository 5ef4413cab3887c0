/*
 * Turns native events into "emitEvent" messages for an IEventReceiver. Arguments are encoded with
 * the inherited proto and wrapped in a Spec.CallParams emit-event record. The record is serialized
 * to JSON with JsonHelper and passed as a string to the receiver's OnEvent. The traced overload
 * differs only in adding a traceId and a true flag to the record, and in logging at info level. A
 * null receiver means events are logged and dropped, and a failure while serializing or delivering
 * is logged, not thrown.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

public class MessageSender extends MessageBase {
    private static final VolcLogger logger = VolcLogger.getInstance();

    protected final IEventReceiver receiver;
    protected final BeanFactory beanFactory;

    public MessageSender(IEventReceiver receiver) {
        logger.debug("[MessageSender] Initializing with receiver: %s", receiver);
        this.receiver = receiver;
        // Each sender builds its own BeanFactory, handing it a reference to this sender during
        // construction.
        this.beanFactory = new BeanFactory(this);
    }

    public void sendEvent(String instanceId, String eventName, Object[] args) {
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending event - instanceId: %s, event: %s", instanceId, eventName);

        // This encoding step is not inside send's try block, so an exception thrown while encoding
        // the arguments propagates to the caller.
        Object[] encodeArgs = this.proto.encodeArgs(args);
        Spec.CallParams params = Spec.CallParams.EmitEvent(instanceId, eventName, encodeArgs);
        logger.debug("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));

        send(params);
    }

    public void sendEvent(String instanceId, String eventName, Object[] args, String traceId) {
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending traced event - instanceId: %s, event: %s, traceId: %s",
                instanceId, eventName, traceId);

        Object[] encodeArgs = this.proto.encodeArgs(args);
        Spec.CallParams params = Spec.CallParams.EmitEvent(instanceId, eventName, encodeArgs, traceId, true);
        logger.info("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));

        send(params);
    }

    private void send(Spec.CallParams params) {
        try {
            // Serialization happens inside the try so that a failure here, or inside the receiver,
            // is logged and swallowed.
            String paramsJSONString = JsonHelper.getJsonString(params);
            logger.info("[MessageSender] Sending message to receiver - params: %s", paramsJSONString);
            receiver.OnEvent("emitEvent", paramsJSONString);
        } catch (Exception e) {
            logger.error("[MessageSender] Failed to send message: %s", e.getMessage());
        }
    }
}
