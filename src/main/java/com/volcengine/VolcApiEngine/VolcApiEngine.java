/*
 * Accepts JSON-encoded API calls, decodes them with fastjson into Spec.CallParams and hands them
 * to a MessageConsumer built from the receiver. The constructor registers the engine with the
 * shared VolcApiEnginePool, so other engines can ask it to decode arguments. callApi comes in two forms:
 * one reports through a callback, and one returns a JSON string. Each form turns a parse or
 * dispatch exception into Spec.Return.fail. dispose, getSerializeHelper and decodeArg all delegate
 * to msgClient.proto.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.SerializeHelper;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.Arrays;

public class VolcApiEngine {
    private static final VolcLogger logger = VolcLogger.getInstance();
    
    private final Context context;
    private final IEventReceiver receiver;

    public interface CallApiCallback {
        void onReturn(Spec.Return resp);
    }

    /**
     * Public because VolcApiEnginePool reads msgClient.proto to recognise and skip the engine that
     * issued a decode request.
     */
    public final  MessageConsumer msgClient;

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        logger.info("[Engine] Initializing...");
        this.context = context;
        this.receiver = receiver;
        this.msgClient = new MessageConsumer(receiver);
        // The pool keeps only a weak reference, so this registration does not by itself keep the
        // engine alive.
        VolcApiEnginePool.getInstance().addEngine(this);
        logger.info("[Engine] Initialization completed");
    }

    /**
     * callback may be null; on failure it is invoked with a fail Return only when non-null, and
     * whatever happens on success is left to handleApiCall.
     */
    public void callApi(String params, CallApiCallback callback) {
        try {
            Spec.CallParams callParams = JSON.parseObject(params, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", callParams);
            this.msgClient.handleApiCall(callParams, callback);
        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            if (callback!=null) {
                callback.onReturn(Spec.Return.fail(e));
            }
        }
    }

    /**
     * Synchronous form: errors come back to the caller as failure JSON produced by
     * Spec.Return.fail(e).toJsonString() instead of as thrown exceptions.
     */
    public String callApi(String params) {
        try {
            Spec.CallParams callParams = JSON.parseObject(params, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", callParams);
            String result = this.msgClient.handleApiCall(callParams);
            logger.info("[Engine] Response: %s", result);
            return result;

        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            return Spec.Return.fail(e).toJsonString();
        }
    }

    /**
     * Only the proto is disposed here; the pool entry stays until the engine is garbage collected.
     */
    public void dispose() {
        logger.info("[Engine] Disposing");
        this.msgClient.proto.dispose();
        logger.info("[Engine] Disposed successfully");

    }

    public SerializeHelper getSerializeHelper() {
        logger.debug("[Engine] Getting serialize helper");
        return this.msgClient.proto.helper;
    }

    /**
     * Called by VolcApiEnginePool on each other engine, where a non-null result ends the search.
     */
    public Object decodeArg(Object value) {
        logger.info("[Engine] Decoding arg: %s", value);
        Object result = this.msgClient.proto.decodeArg(value);
        logger.info("[Engine] Decoded result: %s", result);
        return result;
    }
}
