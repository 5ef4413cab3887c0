/*
 * Implements the emitter handed to implementation objects. It forwards named events to a
 * MessageSender tagged with this instance's id and drops any name not in its listen list.
 * sendEventSyncWithResult registers a one-shot Result under a fresh trace id, sends the event and
 * blocks the calling thread. The thread is released when onResult delivers a reply carrying that
 * trace id, so onResult must be called from another thread. addVar passes objects to the sender's
 * proto for encoding.
 */
package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class EventEmitterImpl implements BeanFactory.EventEmitter {
    public final String TAG = "EventEmitterImpl";
    private final MessageSender client;

    private final String instanceId;
    private final List<String> listenEvents;
    /**
     * Pending synchronous calls keyed by trace id; an entry leaves when its result arrives or when
     * cleanup runs. Replies arrive on other threads, so the map is a concurrent one.
     */
    private final ConcurrentHashMap<String, Result> resultHashMap = new ConcurrentHashMap<>();
    private static final VolcLogger logger = VolcLogger.getInstance();

    public EventEmitterImpl(MessageSender client, String instanceId, String[] listenEvents) {
        this.client = client;
        this.instanceId = instanceId;
        this.listenEvents = Arrays.asList(listenEvents);
    }

    @Override
    public void sendEvent(String eventName, Object... args) {
        // List.contains uses equals, so event names must match exactly, including case.
        if (listenEvents.contains(eventName)) {
            logger.debug("Sending event: %s with args: %s", eventName, Arrays.toString(args));
            client.sendEvent(instanceId, eventName, args);
        } else {
            logger.debug("Event %s is not in listen events list", eventName);
        }
    }

    @Override
    public Object sendEventSyncWithResult(String eventName, Object... args) {
        if (!listenEvents.contains(eventName)) {
            logger.debug("Event %s is not in listen events list", eventName);
            return null;
        }
        
        // A count of one means whichever of the three handler methods runs first releases the
        // waiting thread.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // A one-slot array because the anonymous handler can only capture effectively final locals
        // but must still hand back a value.
        Object[] resultHolder = new Object[1];
        final String traceId = Util.uuid();
        
        Result handler = new Result() {
            @Override
            public void success(Object result) {
                logger.info("Event %s completed successfully with result: %s", eventName, result);
                resultHolder[0] = result;
                countDownLatch.countDown();
            }
            
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                logger.error("Event %s failed. Code: %s, Message: %s, Details: %s", 
                    eventName, errorCode, errorMessage, errorDetails);
                countDownLatch.countDown();
            }
            
            @Override
            public void notImplemented() {
                logger.warn("Event %s not implemented", eventName);
                countDownLatch.countDown();
            }
        };
        
        // The handler is stored before sending so a reply arriving quickly on another thread can
        // already find it.
        resultHashMap.put(traceId, handler);
        client.sendEvent(instanceId, eventName, args, traceId);
        
        try {
            // No timeout: this waits until onResult counts the latch down or the thread is
            // interrupted.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("Event %s interrupted: %s", eventName, e.getMessage());
            return null;
        }
        
        return resultHolder[0];
    }

    interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    @Override
    public void addVar(Object obj) {
        client.proto.encodeInstance(obj);
    }

    @Override
    public void onResult(String traceId, Spec.Return result) {
        // Unknown trace ids are ignored; because the entry is removed on first delivery, a
        // duplicate reply for the same id finds nothing.
        Result handler = resultHashMap.remove(traceId);
        if (handler == null) return;
        
        // Statuses other than these three match no case, after the handler has already been
        // removed.
        switch (result.status) {
            case Spec.API_CALL_STATUS.SUCCESS:
                handler.success(result.msg);
                break;
            case Spec.API_CALL_STATUS.FAILED:
                // A failure carries empty code and message, with result.msg as details; the waiter
                // then receives null.
                handler.error("", "", result.msg);
                break;
            case Spec.API_CALL_STATUS.NOT_IMPLEMENTED:
                handler.notImplemented();
                break;
        }
    }

    /**
     * Handlers cleared here can no longer be reached by onResult, so each pending waiter is
     * released with a null result first.
     */
    public void cleanup() {
        logger.debug("[EventEmitterImpl] Cleaning up event emitter resources");
        for (Result handler : resultHashMap.values()) {
            handler.error("", "cleanup", null);
        }
        resultHashMap.clear();
    }
}
