/*
 * Defines the shared vocabulary for calls that cross the engine boundary: string constants for
 * call kinds, argument kinds and result status; argument wrappers that each carry a fixed `_type`
 * tag; the CallParams request record; and the Return result record. A request is built either by
 * decoding a map in CallParams.fromMap or directly through EmitEvent for event emission. A result
 * is built with success, fail or fromObject and turned into text by toJsonString. Every nested
 * class logs through one static VolcLogger instance.
 */
package com.volcengine.VolcApiEngine.runtime;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class Spec {
    /**
     * Held as one static instance, so all nested classes write through the same logger.
     */
    private static final VolcLogger logger = VolcLogger.getInstance();
    
    /**
     * Values for Return.status. fromObject copies whatever status a JSONObject holds, so other
     * strings can still reach that field.
     */
    public  static class API_CALL_STATUS{
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String NOT_IMPLEMENTED = "not_implemented";
    }

    /**
     * Values matched against CallParams.callType. EmitEvent always sets INSTANCE_EVENT_EMIT.
     */
    public static  class CALL_TYPE{
        public static final String VAR_GETTER = "var_get";
        public static final String PLAIN_API_CALL = "plain_api_call";
        public static final String NEW_INSTANCE = "new_instance";
        public static final String INSTANCE_METHOD_CALL = "instance_method_invoke";
        public static final String INSTANCE_MEMBER_SET = "instance_member_set";
        public static final String INSTANCE_MEMBER_GET = "instance_member_get";
        public static final String INSTANCE_EVENT_ADD = "instance_event_add";
        public static final String INSTANCE_EVENT_REMOVE = "instance_event_remove";
        public static final String INSTANCE_EVENT_EMIT = "instance_event_emit";
        public static final String DESTROY_INSTANCE = "destroy_instance";
        public static final String INSTANCE_EVENT_RESULT = "instance_event_result";
        public static final String PROPERTIES_GET = "instance_properties_get";
    }

    /**
     * Tags stored in each wrapper's `_type` field so a wrapper can be told apart from a plain
     * value. Only INSTANCE, CALLBACK and BASE64 are used by wrappers in this class.
     */
    public static class ARG_TYPE{
        public static final String INSTANCE = "instance";
        public static final String CALLBACK = "callback";
        public static final String VARIABLE = "variable";
        public static final String ENUM = "enum";
        public static final String ASSET = "asset";
        public static final String BASE64 =  "base64";
    }

    public static class ArgInstance {
        /**
         * The tag is final and fixed per class, so every ArgInstance reports the same kind.
         */
        public final String _type = ARG_TYPE.INSTANCE;
        public final String _instanceId;

        public ArgInstance(String instanceId) {
            this._instanceId = instanceId;
            logger.debug("[ArgInstance] Created new instance with ID: %s", instanceId);
        }

        /**
         * A package-private factory that does the same as the public constructor.
         */
        static ArgInstance fromId(String instanceId) {
            logger.debug("[ArgInstance] Creating instance from ID: %s", instanceId);
            return new ArgInstance(instanceId);
        }
    }

    public static class ArgCallback {
        public final String _callbackId;
        public final  String _type = ARG_TYPE.CALLBACK;

        public ArgCallback(String callbackId) {
            this._callbackId = callbackId;
        }
    }

    public static class ArgBuffer {
        /**
         * Takes text that is already Base64 encoded and stores it without checking it.
         */
        public ArgBuffer(String base64str) {
            this._value = base64str;
            logger.debug("[ArgBuffer] Created new buffer with Base64 string");
        }

        public final String _value;
        public final String _type = ARG_TYPE.BASE64;

        /**
         * Reads from the buffer's position to its limit, which moves the position to the limit. A
         * second call on the same buffer therefore encodes zero bytes and yields an empty string.
         * For example, 3 remaining bytes give 4 Base64 characters.
         */
        static ArgBuffer fromBuffer(ByteBuffer byteBuffer) {
            logger.debug("[ArgBuffer] Converting ByteBuffer to Base64");
            String base64Result = null;

            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            // java.util.Base64 is only available from API 26
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                base64Result = Base64.getEncoder().encodeToString(bytes);
            }else{
                base64Result = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            }
            logger.debug("[ArgBuffer] Successfully converted to Base64");
            return new ArgBuffer(base64Result);
        }
    }

    /**
     * A single request record. Which fields matter depends on callType, and unset fields stay
     * null.
     */
    public static class CallParams {

        public String callType;

        public String _instanceId;

        public Object[] args;

        public Map<String, Object> members;


        public String serviceName;
        public String  methodName;
        public String memberName;
        public String _traceId;

        public  Boolean waitResult;

        public InstanceType _instanceType;


        public  Boolean runOnMainThread;
        /**
         * Expects an "args" entry that is a List. Without one, toArray throws a
         * NullPointerException, and any entry of the wrong type throws a ClassCastException.
         * "members" and the other strings may be absent and then stay null.
         */
        public static CallParams fromMap(Map<String,Object> jsonObject){
            CallParams params = new CallParams();
            params.callType = (String)jsonObject.get("callType");

            List<Object> argsList = (List<Object>)jsonObject.get("args");
            params.args = argsList.toArray();
            params.members = (Map<String, Object>)jsonObject.get("members");
            params._instanceId = (String)jsonObject.get("_instanceId");
            params.serviceName = (String)jsonObject.get("serviceName");
            params.methodName = (String)jsonObject.get("methodName");
            params.memberName = (String)jsonObject.get("memberName");
            params._traceId = (String)jsonObject.get("_traceId");
            // waitResult and runOnMainThread are boxed, so a missing key leaves them null rather
            // than false.
            params.waitResult = (Boolean)jsonObject.get("waitResult");
            params.runOnMainThread = (Boolean)jsonObject.get("runOnMainThread");
            Object _instanceTypeObject = jsonObject.get("_instanceType");
            // The match ignores case. For example, "Manual" becomes "manual" and gives MANUAL,
            // while any other value, or no value, gives AUTOMATIC.
            if(_instanceTypeObject!=null && "manual".equals(_instanceTypeObject.toString().toLowerCase())){
                params._instanceType = InstanceType.MANUAL;
            }else{
                params._instanceType = InstanceType.AUTOMATIC;
            }

            return  params;
        }


        /**
         * Shorthand that uses an empty trace id and does not wait for a result.
         */
        public static CallParams EmitEvent(String _instanceId,String serviceName,Object[] args){
            logger.debug("[CallParams] Creating EmitEvent params for instance: %s, service: %s", _instanceId, serviceName);
            return  EmitEvent(_instanceId,serviceName,args,"",false);
        }


        /**
         * Sets only the call type, instance id, service name, args, trace id and waitResult.
         * methodName, memberName, members, runOnMainThread and _instanceType stay null.
         */
        public static CallParams EmitEvent(String _instanceId,String serviceName,Object[] args,String _traceId, Boolean waitResult){
            logger.debug("[CallParams] Creating EmitEvent params with traceId: %s, waitResult: %b", _traceId, waitResult);
            CallParams params = new CallParams();
            params.callType = CALL_TYPE.INSTANCE_EVENT_EMIT;
            params._instanceId = _instanceId;
            params.serviceName = serviceName;
            params.args = args;
            params._traceId = _traceId;
            params.waitResult = waitResult;
            return  params;
        }

        @NonNull
        @Override
        public String toString() {
            // Each call also writes this text to the debug log.
            String result = "call callType=" + callType + " serviceName=" + serviceName + " methodName=" + methodName + " memberName=" + memberName;
            logger.debug("[CallParams] %s", result);
            return result;
        }
    }

    public static class Return{
        public String status;
        public Object msg;

        /**
         * A JSONObject is treated as an already-shaped result, so its "msg" and "status" are
         * copied as they are, and a missing "status" leaves status null. Any other value,
         * including null, is wrapped as a success.
         */
        public static Return fromObject(Object object){
            logger.debug("[Return] Creating return from object: %s", object);
            Return result =new Return();
            if(object instanceof JSONObject){
                JSONObject jsonObject = (JSONObject)object;
                result.msg = jsonObject.get("msg");
                result.status = jsonObject.getString("status");

            }else{
                result.msg  = object;
                result.status = API_CALL_STATUS.SUCCESS;
            }
            return result;
        }

        public static Return success(Object msg){
            logger.debug("[Return] Creating success return with message: %s", msg);
            Return result =new Return();
            result.status = API_CALL_STATUS.SUCCESS;
            result.msg = msg;
            return result;
        }

        public static Return fail(String errMsg){
            logger.error("[Return] Creating fail return with message: %s", errMsg);
            Return result =new Return();
            result.status = API_CALL_STATUS.FAILED;
            result.msg = errMsg;
            return result;
        }

        /**
         * The message is prefixed with "error:". An exception without a message gives
         * "error:null", and a null exception throws at getMessage.
         */
        public static Return fail(Exception exception){
            logger.error("[Return] Creating fail return from exception: %s", exception.getMessage());
            Return result =new Return();
            result.status = API_CALL_STATUS.FAILED;
            result.msg = "error:" + exception.getMessage();
            return result;
        }

        /**
         * Serializes the public status and msg fields through JsonHelper and logs the text before
         * returning it.
         */
        public String toJsonString(){
            String jsonString = JsonHelper.getJsonString(this);
            logger.debug("[Return] Converting to JSON string: %s", jsonString);
            return jsonString;
        }
    }


    /**
     * Chosen in fromMap from the "_instanceType" entry, with AUTOMATIC as the fallback.
     */
    public enum InstanceType{
        AUTOMATIC,
        MANUAL
    }
}
