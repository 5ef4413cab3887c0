/*
 * Parses a JSON string into Spec.CallParams with fastjson and passes it to a MessageConsumer
 * created with the event receiver. The result comes back either as a returned string or through a
 * callback.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.volcengine.VolcApiEngine.IEventReceiver;

public class VolcApiEngine {
	private final  Context context;
	private final IEventReceiver receiver;
	public final MessageConsumer msgClient;

	public VolcApiEngine(Context context, IEventReceiver receiver) {
		this.context = context;
		this.receiver = receiver;
		msgClient =  new MessageConsumer(receiver);
	}

	public void callApi(String params, CallApiCallback callback) {
		Spec.CallParams callParams = JSON.parseObject(params,  Spec.CallParams.class);
		msgClient.handleApiCall(callParams,callback);
	}
	/**
	 * The callback overload delivers its result here as a Spec.Return object instead of a string.
	 */
	public interface CallApiCallback extends com.volcengine.VolcApiEngine.VolcApiEngine.CallApiCallback {
		 void onReturn(Spec.Return result);
	}

	public void dispose() {
    }
    public String callApi(String params) {
		Spec.CallParams callParams = JSON.parseObject(params,  Spec.CallParams.class);
		return msgClient.handleApiCall(callParams);
    }
}
