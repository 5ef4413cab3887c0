/*
 * Turns bridge call requests from the JavaScript side into reflective Java operations and returns
 * encoded results, either synchronously as a JSON string or through a callback. Both handleApiCall
 * forms go through callApiImpl, which moves the work onto the Android main thread when the service
 * name starts with "$View" or the request asks for it. executeApiCall then dispatches on callType
 * to one handler per operation. Handlers decode arguments and instances through the proto object,
 * pick a method or constructor by name and argument count, coerce each argument with
 * normalizeValue, and encode the result back through proto. With an async execution context, work
 * that must wait (main-thread hops, async variables, Bitmap loads) is queued on it as tasks and
 * the handler returns null. Without a context, main-thread hops and Bitmap loads block until done.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Java API执行引擎核心类
 * 负责JavaScript与原生Java代码的桥接，实现各种类型的API调用
 * 
 * 核心功能：
 * 1. 静态方法调用
 * 2. 实例方法调用
 * 3. 属性访问和修改
 * 4. 事件监听
 * 5. 依赖管理和自动释放
 */
public class MessageConsumer extends MessageSender {
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * 主线程Handler，用于在主线程执行UI相关操作
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 基础类型到包装类型的映射Map
     * 用于进行类型兼容性检查
     */
    private static final Map<String, String> PrimitiveClassMap = Map.of(
            "int", "java.lang.Integer",
            "long", "java.lang.Long",
            "boolean", "java.lang.Boolean",
            "byte", "java.lang.Byte",
            "short", "java.lang.Short",
            "float", "java.lang.Float",
            "double", "java.lang.Double",
            "char", "java.lang.Character"
    );

    /**
     * 构造函数
     * @param eventReceiver 事件接收器，用于发送事件回调
     */
    public MessageConsumer(IEventReceiver eventReceiver) {
        super(eventReceiver);
    }

    /**
     * 异步API调用处理入口
     * 处理从JavaScript传入的API调用请求，并通过回调返回结果
     * 
     * @param callParams API调用参数
     * @param callback 调用结果回调接口
     */
    public void handleApiCall(Spec.CallParams callParams, VolcApiEngine.CallApiCallback callback) {
        logger.debug("[MessageConsumer] Handling API call: %s", callParams.callType);
        // Single exit for the async form: a failure becomes Spec.Return.fail and a value becomes
        // Spec.Return.success, both delivered through callback.onReturn.
        AsyncHelper.CallApiResultHandler handler = new AsyncHelper.CallApiResultHandler() {
            @Override
            public void onResult(Exception e, Object val) {
                if (e != null) {
                    logger.error("[MessageConsumer] API call failed: %s - %s", callParams, e.getMessage());
                    e.printStackTrace();
                    callback.onReturn(Spec.Return.fail(e));
                } else {
                    logger.debug("[MessageConsumer] API call succeeded with value: %s", val);
                    callback.onReturn(Spec.Return.success(val));
                }
            }
        };

        // The context collects any async tasks the handlers queue while callApiImpl runs; handler
        // is where its final outcome is reported.
        AsyncHelper.AsyncExecutionContext ctx = new AsyncHelper.AsyncExecutionContext(handler);

        try {
            logger.debug("[MessageConsumer] Executing API call: %s", callParams);
            // Returns the finished value directly, or null when the handler queued its work as
            // tasks on ctx.
            Object value = callApiImpl(callParams,ctx);
            // The immediate value goes through ctx.execute instead of the callback, because when
            // tasks were queued that value is only a null placeholder.
            ctx.execute(value);
        } catch (Exception e) {
            logger.error("[MessageConsumer] Failed to execute API call: %s - %s", callParams, e.getMessage());
            // Exceptions thrown before any task runs, such as an unknown class or method, are
            // reported here directly.
            handler.onResult(e, null);
        }
    }

    /**
     * 同步API调用处理入口
     * 处理从JavaScript传入的API调用请求，并直接返回结果
     * 
     * @param callParams API调用参数
     * @return 调用结果的JSON字符串
     */
    public String handleApiCall(Spec.CallParams callParams) {
        try {
            logger.debug("[MessageConsumer] Handling sync API call: %s", callParams);
            // A null context means no task queue: main-thread hops and Bitmap loads block inside
            // callApiImpl, and async-only variables fall through to reflection.
            Object rawReturn = callApiImpl(callParams, null);
            Spec.Return returnValue = Spec.Return.success(rawReturn);
            // Failures are caught and returned as a serialized Spec.Return.fail rather than
            // thrown, so callers read both outcomes from the same JSON shape.
            return JsonHelper.getJsonString(returnValue);
        } catch (Exception e) {
            logger.error("[MessageConsumer] Sync API call failed: %s - %s", callParams, e.getMessage());
            e.printStackTrace();
            Spec.Return failValue = Spec.Return.fail(e);
            return JsonHelper.getJsonString(failValue);
        }
    }

    /**
     * 检查当前是否在主线程
     * 用于确保UI相关操作在主线程执行
     * 
     * @return 是否在主线程
     */
    private static boolean isMainThread() {
        // Compares the main looper's thread with the current one by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * 处理API调用的核心实现
     * 需要时切换到主线程，再执行具体的API调用
     * 
     * @param callParams API调用参数
     * @param context 异步执行上下文
     * @return 调用结果
     * @throws NoSuchFieldException 字段不存在异常
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     * @throws InstantiationException 实例化异常
     */
    private Object callApiImpl(
            Spec.CallParams callParams,
            AsyncHelper.AsyncExecutionContext context
    ) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
        String serviceName = callParams.serviceName;
        // Boolean.TRUE.equals treats a missing runOnMainThread as false, so only "$View" services
        // or an explicit true force the main thread.
        boolean needMainThread = serviceName.startsWith("$View") || Boolean.TRUE.equals(callParams.runOnMainThread);

        if (!needMainThread || isMainThread()) {
            // 已经在主线程或不需要主线程,直接执行
            return executeApiCall(callParams, context);
        } else {
            // 需要在主线程执行,但当前在子线程
            if (context != null) {
                // 异步场景:提交任务到主线程
                context.addAsyncTask(handler -> {
                    // The task itself only posts; handler.next is called later from the main
                    // thread with either the result or the exception wrapped in RuntimeException.
                    mainHandler.post(() -> {
                        try {
                            Object result = executeApiCall(callParams, context);
                            handler.next(result);
                        } catch (Exception e) {
                            handler.next(new RuntimeException(e));
                        }
                    });
                });
                // The placeholder null tells handleApiCall that the real value comes from the
                // queued task.
                return null;
            } else {
                // 同步场景:使用CountDownLatch等待主线程执行完成
                Object[] result = new Object[1];
                // One-element arrays let the posted lambda hand back its result and error, since
                // captured locals must be effectively final.
                Exception[] error = new Exception[1];
                // A count of one: released once the posted runnable finishes, whether it returned
                // or threw.
                CountDownLatch latch = new CountDownLatch(1);

                mainHandler.post(() -> {
                    try {
                        result[0] = executeApiCall(callParams, context);
                    } catch (Exception e) {
                        error[0] = e;
                    } finally {
                        // Counting down in finally keeps the waiting thread from hanging when
                        // executeApiCall throws.
                        latch.countDown();
                    }
                });

                try {
                    // Blocks the calling worker thread until the main thread has run the call.
                    latch.await();
                } catch (InterruptedException e) {
                    // The interrupt is reported as a failure; the runnable already posted to the
                    // main thread still runs afterwards.
                    throw new RuntimeException("Main thread execution interrupted", e);
                }

                if (error[0] != null) {
                    // Checked exceptions from the main thread come back wrapped, so the caller
                    // sees a RuntimeException whose cause is the original.
                    throw new RuntimeException(error[0]);
                }
                return result[0];
            }
        }
    }

    /**
     * 执行API调用的具体实现
     * 根据调用类型分发到相应的处理方法
     * 
     * @param callParams API调用参数
     * @param context 异步执行上下文
     * @return 调用结果
     * @throws NoSuchFieldException 字段不存在异常
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     * @throws InstantiationException 实例化异常
     */
    private Object executeApiCall(
            Spec.CallParams callParams,
            AsyncHelper.AsyncExecutionContext context
    ) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
        String callType = callParams.callType;
        String serviceName = callParams.serviceName;
        String memberName = callParams.memberName;
        String methodName = callParams.methodName;
        String instanceId = callParams._instanceId;
        String traceId = callParams._traceId;
        Object[] argsRaw = callParams.args;
        Map<String, Object> members = callParams.members;

        // Only NEW_INSTANCE uses the instance type; a missing value defaults to AUTOMATIC.
        Spec.InstanceType instanceType = callParams._instanceType;
        if (instanceType == null) {
            instanceType = Spec.InstanceType.AUTOMATIC;
        }

        logger.debug("[MessageConsumer] Processing API call - Type: %s, Service: %s, Method: %s",
                callType, serviceName, methodName);

        if (serviceName == null) {
            logger.error("[MessageConsumer] Service name is null");
            throw new RuntimeException("Invalid service name");
        }

        // Dispatches on the string call type; each case returns the encoded value, or null for
        // operations without a result or that queued async work.
        switch (callType) {
            case Spec.CALL_TYPE.VAR_GETTER:
                logger.debug("[MessageConsumer] Handling VAR_GETTER: %s.%s", serviceName, memberName);
                return varGetImpl(serviceName, memberName, argsRaw, context);

            case Spec.CALL_TYPE.PLAIN_API_CALL:
                logger.debug("[MessageConsumer] Handling PLAIN_API_CALL: %s.%s", serviceName, methodName);
                return plainApiCallImpl(serviceName, methodName, argsRaw, context);

            case Spec.CALL_TYPE.NEW_INSTANCE:
                logger.debug("[MessageConsumer] Handling NEW_INSTANCE: %s (id: %s)", serviceName, instanceId);
                return newInstanceCallImpl(serviceName, instanceId, argsRaw, members, instanceType, context);

            case Spec.CALL_TYPE.INSTANCE_METHOD_CALL:
                logger.debug("[MessageConsumer] Handling INSTANCE_METHOD_CALL: %s.%s", serviceName, methodName);
                return instanceMethodCallImpl(serviceName, instanceId, methodName, argsRaw, context);

            case Spec.CALL_TYPE.INSTANCE_MEMBER_SET:
                // Member set, member get and the event operations take no context, so they
                // complete synchronously.
                return instanceMemberSetImpl(serviceName, instanceId, memberName, argsRaw);

            case Spec.CALL_TYPE.INSTANCE_MEMBER_GET:
                return instanceMemberGetImpl(serviceName, instanceId, memberName);

            case Spec.CALL_TYPE.INSTANCE_EVENT_ADD:
                return instanceEventAddImpl(serviceName, instanceId, methodName);

            case Spec.CALL_TYPE.INSTANCE_EVENT_REMOVE:
                return instanceEventRemoveImpl(serviceName, instanceId, methodName);

            case Spec.CALL_TYPE.DESTROY_INSTANCE:
                // Destroy needs only the id; serviceName is not consulted.
                return destroyInstanceImpl(instanceId);

            case Spec.CALL_TYPE.INSTANCE_EVENT_RESULT:
                // The first argument carries the JavaScript-side result for the event identified
                // by traceId.
                return instanceEventResultImpl(serviceName, instanceId, traceId, argsRaw[0]);

            case Spec.CALL_TYPE.PROPERTIES_GET:
                return instancePropertiesGet(serviceName, instanceId);

            default:
                // An unknown call type only logs a warning and yields null rather than throwing.
                logger.warn("[MessageConsumer] Unknown call type: %s", callType);
                return null;
        }
    }

    /**
     * 处理静态变量获取调用
     * 先查询变量管理器,再通过反射获取静态变量值
     * @param serviceName 类名
     * @param varName 变量名
     * @param argsRaw 参数数组(通常不需要)
     * @param context 异步执行上下文(通常不需要)
     * @return 编码后的变量值
     */
    private Object varGetImpl(String serviceName, String varName, Object[] argsRaw, AsyncHelper.AsyncExecutionContext context) {
        // Arguments are decoded once and reused by both variable-manager lookups below.
        Object[] args = proto.decodeArgs(argsRaw).toArray();
        // The variable manager is asked first; a non-null result wins over any static field of the
        // same name.
        Object val = proto.variableManager.getVar(varName, args);
        if (val != null) {
            return proto.encodeArg(val);
        }

        // Only with an async context and a name registered in asyncVarMap is the value fetched
        // later; the callback's error or encoded value is passed to handler.next.
        if (context != null && proto.variableManager.asyncVarMap.containsKey(varName)) {
            context.addAsyncTask(handler ->
                    proto.variableManager.getVar(varName, args, (err, v) -> {
                        if(err != null){
                            handler.next(err);
                        } else {
                            handler.next(proto.encodeArg(v));
                        }
                    })
            );
            return null;
        }

        try {
            // Fallback: read a public static field by reflection; getField also finds public
            // fields declared in superclasses or interfaces.
            Class<?> clazz = Class.forName(serviceName);
            Field field = clazz.getField(varName);
            Object staticVal = field.get(null); // null表示静态字段
            // A null static value is returned as null without encoding.
            if (staticVal == null) {
                return null;
            }
            return proto.encodeArg(staticVal);
        } catch (Exception e){
            // Every reflection failure here, including a missing field, is reported with the same
            // class-name message and without the original cause.
            throw new RuntimeException("invalid class name:"+serviceName);
        }
    }

    /**
     * 处理静态方法调用
     * 支持同步和异步方法调用
     * 
     * @param className 类名
     * @param methodName 方法名
     * @param rawArgs 原始参数数组
     * @param context 异步执行上下文
     * @return 调用结果
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     */
    private Object plainApiCallImpl(
            String className,
            String methodName,
            Object[] rawArgs,
            AsyncHelper.AsyncExecutionContext context
    ) throws InvocationTargetException, IllegalAccessException {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception e){
            // Any loading failure is replaced with a message naming the class.
            throw new RuntimeException("invalid class name:"+className);
        }
        // Picks the method by name and argument count; whether it is static is not checked here.
        Method targetMethod = findMethod(clazz, methodName, rawArgs);
        // Passing the context lets Bitmap arguments load asynchronously instead of blocking.
        Object[] targetArgs = normalizeArguments(targetMethod,rawArgs, context);
        if (context != null && context.hasPendingTask()) {
            // A Bitmap argument is still loading: invoke once its task has put it in targetArgs.
            context.addAsyncTask(handler -> handler.next(proto.encodeArg(invokeFn(clazz, targetMethod, targetArgs))));
            return null;
        }
        // For a static method Method.invoke ignores its first argument, so the Class object passed
        // as ins has no effect.
        Object r = invokeFn(clazz, targetMethod, targetArgs);
        return proto.encodeArg(r);
    }

    /**
     * 处理新实例创建调用
     * 支持普通类、抽象类和接口的实例化
     * 
     * @param className 类名
     * @param instanceId 实例ID
     * @param rawArgs 原始构造函数参数
     * @param members 成员变量初始值
     * @param instanceType 实例类型
     * @param context 异步执行上下文
     * @return 编码后的实例引用
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     * @throws InstantiationException 实例化异常
     */
    private Object newInstanceCallImpl(
            String className,
            String instanceId,
            Object[] rawArgs,
            Map<String, Object> members,
            Spec.InstanceType instanceType,
            AsyncHelper.AsyncExecutionContext context
    ) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            throw new RuntimeException("invalid class name:"+ className);
        }

        // Classes registered with the bean factory are built by createClassImpl from the decoded
        // arguments; members are not applied on this path.
        if (beanFactory.contains(clazz)) {
            Object[] argsList = proto.decodeArgs(rawArgs).toArray();
            Object instance = beanFactory.createClassImpl(clazz, instanceId, argsList);
            // A null from the factory means no implementation was found for the class.
            if (instance == null) {
                throw new RuntimeException("invalid abstract class, can't find implement class="+className);
            } else {
                return proto.encodeInstance(instance, instanceId, instanceType);
            }
        } else if (clazz.isInterface()){
            Object[] argsList = proto.decodeArgs(rawArgs).toArray();
            Object dynamicObserver = Proxy.newProxyInstance(
                    clazz.getClassLoader(), new Class<?>[]{clazz},
                    new ProxyInvocationHandlerImpl(this, clazz, instanceId, argsList)
            );
            return proto.encodeInstance(dynamicObserver, instanceId, instanceType);
        }

        Constructor<?> constructor = null;
        Object[] decodedArgs = null;
        // Constructor search: a public constructor whose parameter count equals the raw argument
        // count and whose decoded arguments match each parameter by class name, allowing
        // primitive-to-wrapper pairs.
        Constructor<?>[] constructorList = clazz.getDeclaredConstructors();
        for (Constructor<?> cons : constructorList) {
            Class<?>[] constructorArgTypes = cons.getParameterTypes();
            boolean isPublic = Modifier.isPublic(cons.getModifiers());
            if (isPublic && constructorArgTypes.length == rawArgs.length) {
                constructor = cons;
                // Arguments are decoded against this candidate's parameter types before the check,
                // so each candidate gets its own decoding.
                decodedArgs = normalizeArguments(cons, rawArgs, context);
                int i = 0;
                // Stops at the first parameter that fails. For a (String, int) constructor given
                // arguments that decode to a String and an Integer, the names are String/String
                // and int/java.lang.Integer, the second accepted via PrimitiveClassMap, so i
                // reaches 2.
                while(i < constructorArgTypes.length) {
                    String ctrArgClass = constructorArgTypes[i].getName();
                    // A null fits any parameter that is not primitive.
                    String inputArgClass = decodedArgs[i] != null ? decodedArgs[i].getClass().getName()
                            : constructorArgTypes[i].isPrimitive() ? "null" : ctrArgClass;
                    // A null for a primitive becomes "null", which no map entry matches, so that
                    // candidate is rejected.
                    if (!ctrArgClass.equals(inputArgClass)) {
                        if (!PrimitiveClassMap.containsKey(ctrArgClass)){
                            break;
                        }else if(!Objects.equals(PrimitiveClassMap.get(ctrArgClass), inputArgClass)){
                            break;
                        }
                    }
                    i++;
                }
                // Only a full pass keeps this constructor; otherwise the loop moves on, but
                // constructor and decodedArgs still hold this candidate's values.
                if(i == constructorArgTypes.length) {
                    break;
                }
            }
        }

        // Null only when no public constructor has the right parameter count; if candidates
        // existed but none matched fully, the last one tried stays selected and newInstance
        // decides.
        if (constructor == null){
            throw new RuntimeException("invalid class, can't find available constructor"+ className);
        }

        Object instance = constructor.newInstance(decodedArgs);
        
        // Set member variables if provided
        if (members != null) {
            // Each member is looked up with getDeclaredField on the requested class, so fields
            // inherited from superclasses are not found; a missing or inaccessible field is logged
            // and skipped, and the instance is still returned.
            for (Map.Entry<String, Object> entry : members.entrySet()) {
                String memberName = entry.getKey();
                Object rawValue = entry.getValue();
                
                try {
                    Field field = clazz.getDeclaredField(memberName);
                    field.setAccessible(true);
                    Object decodedValue = proto.decodeArg(rawValue);
                    // Members get the same decode-then-normalize treatment as arguments, driven by
                    // the field's generic type.
                    Object normalizedValue = normalizeValue(field.getGenericType(), decodedValue);
                    field.set(instance, normalizedValue);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    logger.warn("[MessageConsumer] Failed to set member %s: %s: %s", className, memberName, e.getMessage());
                }
            }
        }
        
        return proto.encodeInstance(instance, instanceId, instanceType);
    }

    /**
     * 处理实例方法调用
     * 支持同步和异步方法调用，并管理实例间的依赖关系
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param methodName 方法名
     * @param rawArgs 原始参数数组
     * @param context 异步执行上下文
     * @return 调用结果
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     */
    private Object instanceMethodCallImpl(
            String serviceName,
            String instanceId,
            String methodName,
            Object[] rawArgs,
            AsyncHelper.AsyncExecutionContext context
    ) throws InvocationTargetException, IllegalAccessException {
        // Resolves the id to the live object; serviceName is passed along to the lookup.
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            if(rawArgs != null) {
                /**
                 * 处理参数中的实例依赖关系
                 * 如果参数是另一个实例的引用，在两个实例间建立依赖关系
                 */
                for (Object arg : rawArgs) {
                    // Each argument that is an instance reference (a map with _type INSTANCE and
                    // an _instanceId) is recorded as a dependency of this instance before the
                    // method is found or called, so it is recorded even when the call then fails.
                    if (arg instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) arg;
                        String type = (String) map.get("_type");
                        if (Spec.ARG_TYPE.INSTANCE.equals(type)) {
                            String depId = (String) map.get("_instanceId");
                            if (depId != null) {
                                logger.debug("[MessageConsumer] Adding dependency from %s to %s", instanceId, depId);
                                proto.addDependency(instanceId, depId);
                            }
                        }
                    }
                }
            }

            // Lookup uses the object's runtime class, not serviceName.
            Method targetMethod = findMethod(obj.getClass(), methodName, rawArgs);
            Object[] targetArgs = normalizeArguments(targetMethod, rawArgs, context);
            // Queued behind any Bitmap tasks, so the invocation reads targetArgs after the loaded
            // bitmaps have been written into it.
            if (context != null && context.hasPendingTask()) {
                context.addAsyncTask(handler -> {
                    Object returnObj = invokeFn(obj, targetMethod, targetArgs);
                    // The three-argument encodeArg receives false and this instance's id, unlike
                    // the static-call path.
                    Object val = proto.encodeArg(returnObj, false, instanceId);
                    handler.next(val);
                });
                return null;
            } else {
                Object returnObj = invokeFn(obj, targetMethod, targetArgs);
                return proto.encodeArg(returnObj, false, instanceId);
            }
        }
    }

    /**
     * 处理实例成员变量设置
     * 支持普通类型和实例类型的属性设置
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param memberName 成员名称
     * @param args 参数数组
     * @return null
     * @throws IllegalAccessException 访问权限异常
     * @throws NoSuchFieldException 字段不存在异常
     */
    private Object instanceMemberSetImpl(
            String serviceName,
            String instanceId,
            String memberName,
            Object[] args
    ) throws IllegalAccessException, NoSuchFieldException {
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass raises NoSuchFieldException.
            Field field = obj.getClass().getDeclaredField(memberName);
            // Only the first argument is decoded and used as the new value; later ones are
            // ignored.
            Object targetValue = normalizeMemberSetValue(field, args);
            field.setAccessible(true);
            field.set(obj, targetValue);
            
            /**
             * 处理属性设置中的实例依赖关系
             * 如果设置的属性值是另一个实例的引用，在两个实例间建立依赖关系
             */
            if (args != null && args.length > 0 && args[0] instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) args[0];
                String type = (String) map.get("_type");
                if (Spec.ARG_TYPE.INSTANCE.equals(type)) {
                    String depId = (String) map.get("_instanceId");
                    if (depId != null) {
                        logger.debug("[MessageConsumer] Adding property dependency from %s to %s", instanceId, depId);
                        proto.addDependency(instanceId, depId);
                    }
                }
            }
            
            return null;
        }
    }

    /**
     * 处理实例成员变量获取
     * 获取实例的属性值并编码后返回
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param memberName 成员名称
     * @return 编码后的属性值
     * @throws IllegalAccessException 访问权限异常
     * @throws NoSuchFieldException 字段不存在异常
     */
    private Object instanceMemberGetImpl(
            String serviceName,
            String instanceId,
            String memberName
    ) throws IllegalAccessException, NoSuchFieldException {
        Object obj = proto.decodeInstance(instanceId,serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            // Same lookup rule as the setter: only the runtime class's own declared fields.
            Field field = obj.getClass().getDeclaredField(memberName);
            field.setAccessible(true);
            Object val = field.get(obj);
            return proto.encodeArg(val);
        }
    }

    /**
     * 处理实例事件监听添加
     * 目前只校验实例是否存在
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param evName 事件名称
     * @return null
     */
    private Object instanceEventAddImpl(
            String serviceName,
            String instanceId,
            String evName
    ) {
        // Succeeds with null whenever the instance exists; a missing instance throws.
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            return null;
        }
    }

    /**
     * 处理实例事件监听移除
     * 目前只校验实例是否存在
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param evName 事件名称
     * @return null
     */
    private Object instanceEventRemoveImpl(
            String serviceName,
            String instanceId,
            String evName
    ) {
        // Mirrors instanceEventAddImpl: an existence check only.
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            return null;
        }
    }

    /**
     * 处理实例事件结果返回
     * 将JavaScript侧的事件处理结果交给实例对应的EventEmitter
     * 
     * @param serviceName 服务名称
     * @param instanceId 实例ID
     * @param traceId 追踪ID
     * @param result 事件结果
     * @return null
     * @throws RuntimeException 当找不到实例时抛出
     */
    private Object instanceEventResultImpl(
            String serviceName,
            String instanceId,
            String traceId,
            Object result
    ) {
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else {
            // 处理EventEmitter类型的事件结果
            if(obj instanceof BeanFactory.EventEmitter){
                BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) obj;
                Spec.Return returnParams = Spec.Return.fromObject(result);
                eventEmitter.onResult(traceId, returnParams);
                return null;
            }
            // 处理EventReceiver类型的事件结果
            else if (obj instanceof BeanFactory.EventReceiver) {
                try {
                    // An EventReceiver exposes its emitter through a field named "ee"; getField
                    // requires it to be public, and a missing field surfaces as RuntimeException.
                    Field field = obj.getClass().getField("ee");
                    BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) field.get(obj);
                    Spec.Return returnParams = Spec.Return.fromObject(result);
                    eventEmitter.onResult(traceId, returnParams);
                    return null;
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Other instance types are skipped after a warning and the call still returns
                // null.
                logger.warn("[MessageConsumer] Instance %s is neither EventEmitter nor EventReceiver", instanceId);
            }
            return null;
        }
    }

    /**
     * Serializes the instance's properties with JsonHelper.toJSONObject and returns the fastjson
     * object's backing map, so the caller receives a plain Map rather than the JSON wrapper.
     */
    private Object instancePropertiesGet(
            String serviceName,
            String instanceId
    ) {
        Object obj = proto.decodeInstance(instanceId, serviceName);
        if(obj == null){
            throw new RuntimeException("can't find instance "+instanceId);
        }else{
            JSONObject jsonObject = null;
            try {
                jsonObject = JsonHelper.toJSONObject(obj);
            } catch (JSONException e) {
                throw new RuntimeException("JSON Converter Error "+e.getMessage());
            }
            return jsonObject.getInnerMap();
        }
    }

    /**
     * 查找指定的方法
     * 优先使用缓存，然后查找声明的方法，最后查找公共方法
     * 
     * @param clazz 目标类
     * @param name 方法名
     * @param rawArgs 参数数组
     * @return 找到的方法
     */
    private Method findMethod(Class<?> clazz,  String name, Object[] rawArgs) {
        logger.debug("[MessageConsumer] Finding method: %s in class: %s", name, clazz.getName());
        // The cache is keyed by class name and method name only, so a cached entry is returned
        // whatever the argument count.
        Method method = MethodSignature.findClassMethod(clazz.getName(), name);
        if (method != null) {
            logger.debug("[MessageConsumer] Found cached method: %s", method);
            return method;
        }
        // A null argument array counts as zero arguments.
        int argCount = rawArgs == null ? 0 : rawArgs.length;
        
        // getDeclaredMethods covers every access level but only this class; its order is
        // unspecified, which matters when several overloads share an argument count.
        Method[] declaredMethods = clazz.getDeclaredMethods();
        ArrayList<Method> declaredMethodMatchedList = new ArrayList<>();
        for (Method m: declaredMethods) {
            if (m.getName().equals(name)) {
                declaredMethodMatchedList.add(m);
            }
        }
        // Only an unambiguous name is cached; overloads are resolved by the first with a matching
        // parameter count, uncached. For foo(int) and foo(int, int) with two raw arguments,
        // foo(int, int) is returned.
        if (declaredMethodMatchedList.size() == 1) {
            method = declaredMethodMatchedList.get(0);
            logger.debug("[MessageConsumer] Found single declared method: %s", method);
            MethodSignature.putClassMethod(clazz.getName(), name, method);
            return method;
        } else if(declaredMethodMatchedList.size() > 1){
            for (var m: declaredMethodMatchedList) {
                if (m.getGenericParameterTypes().length == argCount) {
                    return m;
                }
            }
        }

        // Second pass over public methods, including inherited ones, for names the class does not
        // declare itself or when no declared overload had the right count.
        Method[] methods = clazz.getMethods();
        ArrayList<Method> methodMatchedList = new ArrayList<>();
        for (Method m: methods) {
            if (m.getName().equals(name)) {
                methodMatchedList.add(m);
            }
        }

        if (methodMatchedList.size() == 1) {
            method = methodMatchedList.get(0);
            MethodSignature.putClassMethod(clazz.getName(), name, method);
            return method;
        } else if (methodMatchedList.size() > 1) {
            for (var m: methodMatchedList) {
                if (m.getGenericParameterTypes().length == argCount) {
                    return m;
                }
            }
        }

        logger.error("[MessageConsumer] Could not find method: %s for class: %s", name, clazz.getName());
        throw new RuntimeException("Can't find method for class " + clazz.getName() + " and method " + name);
    }

    /**
     * 规范化构造函数参数
     * 根据构造函数参数类型对传入的原始参数进行解码和转换
     * 
     * @param method 构造函数
     * @param rawArgs 原始参数数组
     * @param context 异步执行上下文
     * @return 解码和转换后的参数数组
     */
    private synchronized Object[] normalizeArguments (Constructor<?> method, Object[] rawArgs, AsyncHelper.AsyncExecutionContext context) {
        // Synchronized on this consumer; arguments are decoded with the parameter classes as hints
        // before the count check.
        Object[] argsList = proto.decodeArgs(rawArgs, method.getParameterTypes()).toArray();
        Type[] types = method.getGenericParameterTypes();
        // Fewer decoded arguments than parameters is an error; extra ones stay in the array
        // untouched by normalization.
        if (argsList.length < types.length) {
            throw new RuntimeException(
                    "constructor '" + method + "' require " + types.length + " args, but only received " + argsList.length
            );
        }
        return normalizeArgumentsInput(argsList, types, context);
    }

    /**
     * 规范化方法参数
     * 根据方法参数类型对传入的原始参数进行解码和转换
     * 
     * @param method 方法
     * @param rawArgs 原始参数数组
     * @param context 异步执行上下文
     * @return 解码和转换后的参数数组
     */
    private synchronized Object[] normalizeArguments (Method method, Object[] rawArgs, AsyncHelper.AsyncExecutionContext context) {
        // Same steps as the constructor overload, applied to a method.
        Object[] argsList = proto.decodeArgs(rawArgs, method.getParameterTypes()).toArray();
        Type[] types = method.getGenericParameterTypes();
        if (argsList.length < types.length) {
            throw new RuntimeException(
                    "method '" + method + "' require " + types.length + " args, but only received " + argsList.length
            );
        }
        return normalizeArgumentsInput(argsList, types, context);
    }

    /**
     * 处理参数输入规范化
     * 包括类型转换和资源解析
     * 
     * @param argsList 参数列表
     * @param types 参数类型数组
     * @param context 异步执行上下文
     * @return 规范化后的参数数组
     */
    private Object[] normalizeArgumentsInput (Object[] argsList, Type[] types, AsyncHelper.AsyncExecutionContext context) {
        // Walks the parameters, not the arguments, writing each normalized value back into
        // argsList in place.
        int i = 0;
        while (i < types.length) {
            Type type = types[i];
            Object val = argsList[i];
            Class<?> clazz = Util.getTypeClass(type);
            /**
             * Normalize value based on type
             */
            val = normalizeValue(type, val);

            /**
             * Android specific: Handle Asset/Image resolution
             */
            if (clazz != null && clazz.equals(Bitmap.class)) {
                // For a Bitmap parameter the value is replaced by the result of
                // tryResolveReactImageResource; a null task leaves null in the slot.
                AssetHelper.BitmapTask task = AssetHelper.tryResolveReactImageResource(val);
                val = task;
                if (task != null && context == null) {
                    // The synchronous form has no task queue, so it waits here for the bitmap.
                    task.start();
                    try {
                        val = task.await();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (task != null) {
                    // Add async task
                    final int finalI = i;
                    // The queued task registers a callback that writes the loaded bitmap into this
                    // slot and calls handler.next with the error or the whole argument array.
                    context.addAsyncTask(handler -> task.setCallback((e, bitmap) -> {
                        argsList[finalI] = bitmap;
                        handler.next(e != null ? e : argsList);
                    }));
                    task.start();
                }
            }

            // In the async case this stores the task object for now; the callback later overwrites
            // the slot with the bitmap.
            argsList[i] = val;
            i++;
        }
        return argsList;
    }

    /**
     * 规范化成员变量设置的值
     * 根据字段类型对传入的值进行转换
     * 
     * @param field 目标字段
     * @param args 参数数组
     * @return 规范化后的值
     */
    private Object normalizeMemberSetValue(Field field, Object[] args) {
        Object val = proto.decodeArgs(args).get(0);
        Type t = field.getGenericType();
        return normalizeValue(t, val);
    }

    /**
     * 规范化单个值
     * 根据目标类型对传入的值进行类型转换
     * 支持基本类型、枚举、数组、集合等
     * 
     * @param type 目标类型
     * @param val 原始值
     * @return 规范化后的值
     */
    private Object normalizeValue(Type type, Object val) {
        // Null stays null; a type that Util.getTypeClass cannot resolve also yields null, dropping
        // the value.
        if (val == null) return null;
        Class<?> clazz = Util.getTypeClass(type);
        if (clazz == null) return null;
        logger.debug("[MessageConsumer] Normalizing value of type: %s", clazz.getName());

        // Use try-catch to handle potential casting errors safely
        try {
            // Array targets take a List value and build a typed array, normalizing each item by
            // recursion. For int[] and [1, 2], Array.newInstance(int, 2) is filled through
            // Array.set, which unwraps each Integer.
            if (clazz.isArray()) {
                logger.debug("[MessageConsumer] Normalizing Array type: %s", clazz.getName());
                List<?> list = null;
                if (val instanceof List) {
                    list = (List<?>) val;
                }

                if (list != null) {
                    Class<?> componentType = clazz.getComponentType();
                    Object array = Array.newInstance(componentType, list.size());

                    for (int i = 0; i < list.size(); i++) {
                        Object item = list.get(i);
                        Object decodedItem = proto.decodeArg(item);
                        Object normalizedItem = normalizeValue(componentType, decodedItem);
                        Array.set(array, i, normalizedItem);
                    }
                    return array;
                }
            }

            // Generic List targets: a concrete List class is instantiated, an interface such as
            // List falls back to ArrayList, and items are decoded but not normalized to the
            // element type.
            if (List.class.isAssignableFrom(clazz) && type instanceof ParameterizedType) {
                logger.debug("[MessageConsumer] Normalizing List type");
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Type actualTypeArgument = parameterizedType.getActualTypeArguments()[0];
                List<Object> array = new ArrayList<>();
                try {
                    array = (List<Object>) clazz.newInstance();
                } catch (IllegalAccessException | InstantiationException e) {
                    // fallback
                }

                // The value is cast to List without a check; a ClassCastException is caught below
                // and the original value returned.
                List<?> readableArray = (List<?>) val;
                for (int i = 0; i < readableArray.size(); i++) {
                    Object item = readableArray.get(i);
                    array.add(proto.decodeArg(item));
                }
                return array;
            }

            // Enums accept a constant name (String) or a number (Integer); other value types fall
            // through to the later rules.
            if (clazz.isEnum()) {
                if (val instanceof String) {
                    logger.debug("[MessageConsumer] Converting String to Enum: %s", val);
                    return proto.decodeEnum(clazz.asSubclass(Enum.class), null, (String) val);
                } else if (val instanceof Integer) {
                    logger.debug("[MessageConsumer] Converting Integer to Enum: %s", val);
                    return proto.decodeEnum(clazz.asSubclass(Enum.class), (Integer) val, null);
                }
            }

            // Any other String bound for a class that Util.isPrimitiveClass rejects goes to
            // decodeEnumLikeClass, and its result is returned as is.
            if (val instanceof String && !Util.isPrimitiveClass(clazz)) {
                return proto.decodeEnumLikeClass(clazz, (String) val);
            }

            // Primitive targets parse the value's string form: a Double 3.0 for a float becomes
            // 3.0f, while 3.0 for an int throws NumberFormatException, which the catch below turns
            // into returning 3.0 unchanged.
            if (clazz.equals(float.class)) {
                return Float.parseFloat(val.toString());
            } else if(clazz.equals(double.class)) {
                return Double.parseDouble(val.toString());
            } else if(clazz.equals(long.class)) {
                return Long.parseLong(val.toString());
            } else if(clazz.equals(int.class)) {
                return Integer.parseInt(val.toString());
            } else if(clazz.equals(boolean.class)) {
                // A Boolean passes through; any other value is true only if its string is "true",
                // ignoring case.
                if (val instanceof Boolean) {
                    return val;
                }
                return Boolean.parseBoolean(val.toString());
            } else if(clazz.equals(byte.class)) {
                return Byte.parseByte(val.toString());
            } else if(clazz.equals(short.class)) {
                return Short.parseShort(val.toString());
            } else if(clazz.equals(char.class)) {
                // An empty string for a char falls through and is returned unchanged.
                String s = val.toString();
                if (s.length() > 0) return s.charAt(0);
            }

            if (clazz.equals(ByteBuffer.class) && val instanceof byte[]) {
                // wrap shares the byte array instead of copying it.
                return ByteBuffer.wrap((byte[]) val);
            }

            // fastjson objects are converted to the shape the target asks for, a Java Map, an
            // org.json object or an org.json array; a conversion error falls through to the later
            // checks.
            if (Map.class.isAssignableFrom(clazz) && val.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
                try {
                    return JsonHelper.convertToJavaMap((com.alibaba.fastjson.JSONObject) val, clazz);
                } catch (JSONException e) {
                    // fallback
                }
            }
            if (clazz.equals(org.json.JSONObject.class) && val.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((com.alibaba.fastjson.JSONObject) val);
                } catch (JSONException e) {
                    // fallback
                }
            }
            if (clazz.equals(org.json.JSONArray.class) && val.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                try {
                    return JsonHelper.convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) val);
                } catch (JSONException e) {
                    // fallback
                }
            }
            if (clazz.isArray() && val.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                try {
                    return JsonHelper.convertToObjectArrayList((com.alibaba.fastjson.JSONArray) val);
                } catch (JSONException e) {
                    // fallback
                }
            }
            // Any other target with a fastjson object value receives an org.json.JSONObject.
            if (val.getClass().equals(com.alibaba.fastjson.JSONObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((com.alibaba.fastjson.JSONObject) val);
                } catch (JSONException e) {
                    // fallback
                }
            }

            // Values no rule matched are passed on unchanged.
            return val;
        } catch (Exception e) {
            // Any failure during conversion leaves the original value in place rather than failing
            // the call.
            logger.error("[MessageConsumer] Error normalizing value: %s", e.getMessage());
            return val;
        }
    }

    /**
     * 执行方法调用
     * 处理无参数和有参数的方法调用
     * 
     * @param ins 目标对象
     * @param method 要调用的方法
     * @param argsList 参数列表
     * @return 方法调用返回值
     * @throws InvocationTargetException 方法调用异常
     * @throws IllegalAccessException 访问权限异常
     */
    public Object invokeFn (Object ins, Method method, Object[] argsList) throws InvocationTargetException, IllegalAccessException {
        // A null or empty argument array invokes with no arguments; exceptions thrown by the
        // target arrive wrapped in InvocationTargetException.
        if (argsList == null || argsList.length == 0) {
            return method.invoke(ins);
        } else {
            return method.invoke(ins, argsList);
        }
    }

    /**
     * 处理实例销毁
     * 从实例池中移除指定的实例
     * 
     * @param instanceId 要销毁的实例ID
     * @return null
     */
    private Object destroyInstanceImpl(String instanceId) {
        logger.debug("[MessageConsumer] Destroying instance: %s", instanceId);
        // A null id is logged and ignored; otherwise removal is delegated to
        // proto.destroyInstance.
        if (instanceId == null) {
            logger.warn("[MessageConsumer] Attempted to destroy null instanceId");
            return null;
        }
        proto.destroyInstance(instanceId);
        return null;
    }
}
