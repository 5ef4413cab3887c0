/*
 * Drives VolcApiEngine the way a script would: each test builds a JSON request string for one
 * callType and checks the response's status and msg. The Fixtures classes supply the native side,
 * and each test gets a fresh engine wired to a Receiver that records emitted events. A request
 * goes either through the string-returning callApi, parsed back with fastjson, or through the
 * callback form captured in an AtomicReference. The tests cover plain calls, instances and their
 * members, variables, typed argument markers and failures. They also cover destroy cascades, proxy
 * listeners, bean-factory emitters and sharing instances between engines.
 */
package com.volcengine.VolcApiEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.runtime.NativeVariableManager;
import com.volcengine.VolcApiEngine.runtime.Spec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Binary-name prefix of the nested fixture classes, so P + "Calc" spells Fixtures$Calc as a
     * serviceName.
     */
    static final String P = Fixtures.P;
    Fixtures.Receiver receiver;
    VolcApiEngine engine;

    @Before
    public void setUp() {
        receiver = new Fixtures.Receiver();
        // A new engine per test, on Robolectric's application context, with a receiver whose
        // recorded events later tests read back.
        engine = new VolcApiEngine(RuntimeEnvironment.getApplication(), receiver);
    }

    /** Single quotes stand for double quotes, to keep the JSON readable. */
    static String q(String s) {
        // For example {'a':1} becomes {"a":1}; a real apostrophe can't be written through this,
        // since every one is replaced.
        return s.replace('\'', '"');
    }

    static JSONObject call(VolcApiEngine e, String json) {
        // The string form of callApi returns the whole response, here parsed so status and msg can
        // be read as fields.
        return JSON.parseObject(e.callApi(q(json)));
    }

    JSONObject call(String json) {
        return call(engine, json);
    }

    Spec.Return callBack(String json) {
        // callBack reads the reference right after callApi returns, so it only suits requests
        // whose callback has already run by then; a later callback would leave null.
        AtomicReference<Spec.Return> ret = new AtomicReference<>();
        engine.callApi(q(json), ret::set);
        return ret.get();
    }

    static void assertOk(Object expected, JSONObject ret) {
        // The response itself is the failure message, so a failed call shows its error text.
        assertEquals(ret.toString(), "success", ret.getString("status"));
        // fastjson parses small JSON integers as Integer, which is why callers pass 5 rather than
        // 5L.
        assertEquals(expected, ret.get("msg"));
    }

    static void assertFail(JSONObject ret) {
        assertEquals(ret.toString(), "failed", ret.getString("status"));
    }

    String newCounter(String id, String extra) {
        // extra is spliced in raw, so it must be key/value pairs without braces; the response msg
        // echoes the _instanceId the caller chose.
        JSONObject ret = call("{'callType':'new_instance','serviceName':'" + P + "Counter','_instanceId':'" + id + "'," + extra + "}");
        assertEquals(ret.toString(), id, ret.getJSONObject("msg").getString("_instanceId"));
        return id;
    }

    String invoke(String id, String method, String args) {
        // Only builds the request; args is a JSON array literal such as "[3]".
        return "{'callType':'instance_method_invoke','serviceName':'" + P + "Counter','_instanceId':'" + id
                + "','methodName':'" + method + "','args':" + args + "}";
    }

    @Test
    public void plainApiCallInBothForms() {
        // The JSON array [2,3] is matched to the static add(int, int), giving 5 in both the string
        // and the callback form.
        String add = "{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'add','args':[2,3]}";
        assertOk(5, call(add));
        Spec.Return ret = callBack(add);
        assertEquals("success", ret.status);
        assertEquals(5, ret.msg);
    }

    @Test
    public void olderEngineRunsTheSameDispatcher() {
        // Fully qualified because the runtime package has its own VolcApiEngine; the test checks
        // that it answers the same request, 1 + 1 = 2.
        com.volcengine.VolcApiEngine.runtime.VolcApiEngine old =
                new com.volcengine.VolcApiEngine.runtime.VolcApiEngine(RuntimeEnvironment.getApplication(), receiver);
        AtomicReference<Spec.Return> ret = new AtomicReference<>();
        old.callApi(q("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'add','args':[1,1]}"), ret::set);
        assertEquals(2, ret.get().msg);
    }

    @Test
    public void newInstanceWithMembersThenMethodsAndMembers() {
        // Counter(int) gets 7 and the members map then sets the public name field, so inc(3)
        // returns 7 + 3 = 10.
        String id = newCounter("c1", "'args':[7],'members':{'name':'first'}");
        assertOk(10, call(invoke(id, "inc", "[3]")));
        String get = "{'callType':'instance_member_get','serviceName':'" + P + "Counter','_instanceId':'c1','memberName':'name'}";
        assertOk("first", call(get));
        // A member set answers with a null msg.
        assertOk(null, call("{'callType':'instance_member_set','serviceName':'" + P + "Counter','_instanceId':'c1','memberName':'name','args':['second']}"));
        assertOk("second", call(get));
        // properties_get returns the public fields as a map, here count 10 and name "second".
        JSONObject props = call("{'callType':'instance_properties_get','serviceName':'" + P + "Counter','_instanceId':'c1'}").getJSONObject("msg");
        assertEquals(10, props.get("count"));
        assertEquals("second", props.get("name"));
        Spec.Return ret = callBack(invoke(id, "inc", "[1]"));
        assertEquals(11, ret.msg);
        // A lone null argument still constructs a counter, and its name field reads back as null.
        newCounter("c0", "'args':[null]");
        assertOk(null, call("{'callType':'instance_member_get','serviceName':'" + P + "Counter','_instanceId':'c0','memberName':'name'}"));
    }

    @Test
    public void primitiveArraysEncode() {
        // An int[] comes back as a plain JSON array, while a byte[] comes back as a base64 marker
        // object: bytes {1,2,3} encode as "AQID".
        assertOk(List.of(1, 2), call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'pair','args':[]}"));
        JSONObject bytes = call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'bytes','args':[]}").getJSONObject("msg");
        assertEquals("base64", bytes.getString("_type"));
        assertEquals("AQID", bytes.getString("_value"));
    }

    @Test
    public void varGetReadsStaticFieldsAndRegisteredVariables() {
        // var_get with no registered variable reads the public static field Calc.greeting.
        assertOk("hello", call("{'callType':'var_get','serviceName':'" + P + "Calc','memberName':'greeting'}"));
        assertEquals("hello", callBack("{'callType':'var_get','serviceName':'" + P + "Calc','memberName':'greeting'}").msg);
        // Variables registered with the engine's variable manager are found by var_get even though
        // Calc has no field of that name.
        NativeVariableManager vars = engine.msgClient.proto.variableManager;
        vars.registerVar("syncVar", (NativeVariableManager.VariableGetter<String>) args -> "sync");
        // An async getter answers through its callback, so it is read here with the callback form
        // only.
        vars.registerVar("asyncVar", (NativeVariableManager.AsyncVariableGetter<String>) (args, cb) -> cb.resolve(null, "async"));
        assertOk("sync", call("{'callType':'var_get','serviceName':'" + P + "Calc','memberName':'syncVar'}"));
        assertEquals("async", callBack("{'callType':'var_get','serviceName':'" + P + "Calc','memberName':'asyncVar'}").msg);
    }

    @Test
    public void typedArgumentsDecode() {
        String lvl = "{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'levelName','args':[%s]}";
        // An enum marker selects by _name, by _value (10 matches LOW's value field), or a bare
        // string is taken as the constant name.
        assertOk("HIGH", call(String.format(lvl, "{'_type':'enum','_enumName':'" + P + "Level','_name':'HIGH'}")));
        assertOk("LOW", call(String.format(lvl, "{'_type':'enum','_enumName':'" + P + "Level','_value':10}")));
        assertOk("HIGH", call(String.format(lvl, "'HIGH'")));
        // The base64 marker decodes "AQID" to bytes 1, 2, 3, which sum to 6.
        assertOk(6, call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'sum','args':[{'_type':'base64','_value':'AQID'}]}"));
        newCounter("c2", "'args':[4]");
        String countOf = "{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'countOf','args':[%s]}";
        // The instance marker resolves c2, built with count 4, as the Counter argument.
        assertOk(4, call(String.format(countOf, "{'_type':'instance','_instanceId':'c2'}")));
        Fixtures.Counter native_ = new Fixtures.Counter(9);
        // The variable marker resolves the registered getter, so countOf sees the native counter's
        // 9.
        engine.msgClient.proto.variableManager.registerVar("current", (NativeVariableManager.VariableGetter<Object>) args -> native_);
        assertOk(9, call(String.format(countOf, "{'_type':'variable','_varName':'current'}")));
    }

    @Test
    public void enumDecodingPrefersNameThenValueFieldThenOrdinal() {
        String lvl = "{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'levelName','args':[%s]}";
        String marker = "{'_type':'enum','_enumName':'" + P + "Level',%s}";
        // With both _name and _value present the name wins: LOW, although 20 is HIGH's value.
        assertOk("LOW", call(String.format(lvl, String.format(marker, "'_name':'LOW','_value':20"))));
        // An unknown name falls back to _value: 20 matches HIGH's value field.
        assertOk("HIGH", call(String.format(lvl, String.format(marker, "'_name':'NOPE','_value':20"))));
        // 1 matches no value field (10, 20, 0), so it is taken as an ordinal: index 1 is HIGH.
        assertOk("HIGH", call(String.format(lvl, String.format(marker, "'_value':1"))));
        // 0 matches OFF's value field first; as an ordinal it would have chosen LOW.
        assertOk("OFF", call(String.format(lvl, String.format(marker, "'_value':0"))));
        // 5 is neither a value nor an ordinal of the three constants, so the call fails.
        assertFail(call(String.format(lvl, String.format(marker, "'_value':5"))));
        // A class that is not an enum can't be decoded as one.
        assertFail(call(String.format(lvl, "{'_type':'enum','_enumName':'java.lang.String','_value':0}")));
    }

    @Test
    public void failingCallsComeBackAsFailReturns() {
        // In order: unknown class, unknown method, too few arguments for add, unknown instance, no
        // constructor taking three strings, and input that is not JSON.
        assertFail(call("{'callType':'plain_api_call','serviceName':'no.such.Clazz','methodName':'x','args':[]}"));
        assertFail(call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'nope','args':[]}"));
        assertFail(call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'add','args':[1]}"));
        assertFail(call(invoke("missing", "inc", "[1]")));
        assertFail(call("{'callType':'new_instance','serviceName':'" + P + "Counter','_instanceId':'x','args':['a','b','c']}"));
        assertFail(call("not json"));
        Spec.Return ret = callBack("{'callType':'plain_api_call','serviceName':'no.such.Clazz','methodName':'x','args':[]}");
        assertEquals("failed", ret.status);
        // In the callback form a failure's msg is text beginning with "error:".
        assertTrue(String.valueOf(ret.msg).startsWith("error:"));
    }

    @Test
    public void destroyCascadesToAutomaticDependantsOnly() {
        // All counters are created without an _instanceType except manual, which is marked MANUAL.
        newCounter("parent", "'args':[]");
        newCounter("auto", "'args':[]");
        newCounter("manual", "'args':[],'_instanceType':'MANUAL'");
        newCounter("other", "'args':[]");
        // attach stores the argument in parent's child field, making auto and manual dependants of
        // parent.
        assertOk(null, call(invoke("parent", "attach", "[{'_type':'instance','_instanceId':'auto'}]")));
        assertOk(null, call(invoke("parent", "attach", "[{'_type':'instance','_instanceId':'manual'}]")));
        assertOk(null, call("{'callType':'destroy_instance','serviceName':'" + P + "Counter','_instanceId':'parent'}"));
        JSONObject destroyed = call(invoke("parent", "inc", "[1]"));
        assertFail(destroyed);
        // A call on a destroyed instance fails with a message that names it as destroyed.
        assertTrue(destroyed.getString("msg").contains("destroyed"));
        // The unmarked dependant goes with its parent, while the MANUAL one and the unrelated
        // counter survive; a fresh count of 0 plus 1 gives 1.
        assertFail(call(invoke("auto", "inc", "[1]")));
        assertOk(1, call(invoke("manual", "inc", "[1]")));
        assertOk(1, call(invoke("other", "inc", "[1]")));
    }

    @Test
    public void proxyListenerSendsListenedEvents() {
        // Listener is an interface, so new_instance builds a proxy for it; the nested array lists
        // the event names it may emit.
        JSONObject ret = call("{'callType':'new_instance','serviceName':'" + P + "Listener','_instanceId':'l1','args':[['onData']]}");
        assertEquals("l1", ret.getJSONObject("msg").getString("_instanceId"));
        assertOk(null, call("{'callType':'instance_event_add','serviceName':'" + P + "Listener','_instanceId':'l1','methodName':'onData'}"));
        // fire calls onData("payload") on the proxy, which the receiver records as "emitEvent "
        // followed by the event's JSON.
        assertOk(null, call("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'fire','args':[{'_type':'instance','_instanceId':'l1'},'payload']}"));
        assertTrue(receiver.last().startsWith("emitEvent "));
        JSONObject event = JSON.parseObject(receiver.last().substring("emitEvent ".length()));
        assertEquals("instance_event_emit", event.getString("callType"));
        assertEquals("l1", event.getString("_instanceId"));
        // The emitted event carries the method name in serviceName and the call's arguments in
        // args.
        assertEquals("onData", event.getString("serviceName"));
        assertEquals("payload", event.getJSONArray("args").get(0));
        Fixtures.Listener proxy = (Fixtures.Listener) engine.msgClient.proto.idMapInstance.get("l1");
        // Putting the proxy in a HashSet checks that its hashCode and equals work, alongside its
        // default method and a boolean method left unlistened.
        Set<Object> set = new HashSet<>(Set.of(proxy));
        assertTrue(set.contains(proxy));
        assertEquals("tag:x", proxy.tagged("x"));
        // The unlistened ready() on the proxy returns false.
        assertFalse(proxy.ready());
        assertOk(null, call("{'callType':'instance_event_remove','serviceName':'" + P + "Listener','_instanceId':'l1','methodName':'onData'}"));
        // Adding an event to an instance id that was never created fails.
        assertFail(call("{'callType':'instance_event_add','serviceName':'" + P + "Listener','_instanceId':'none','methodName':'onData'}"));
    }

    @Test
    public void beanFactoryEmitterSendsEventsAndReceivesResults() throws Exception {
        // With PlayerImpl registered, new_instance of the abstract Player gives the p1 instance
        // that is then invoked as PlayerImpl.
        BeanFactory.register(Fixtures.PlayerImpl.class);
        call("{'callType':'new_instance','serviceName':'" + P + "Player','_instanceId':'p1','args':[['onPlay','onAsk']]}");
        String invoke = "{'callType':'instance_method_invoke','serviceName':'" + P + "PlayerImpl','_instanceId':'p1','methodName':'%s','args':[%s]}";
        // play sends onPlay without waiting, so the call itself answers null.
        assertOk(null, call(String.format(invoke, "play", "'song'")));
        JSONObject event = JSON.parseObject(receiver.last().substring("emitEvent ".length()));
        assertEquals("onPlay", event.getString("serviceName"));
        assertEquals("song", event.getJSONArray("args").get(0));

        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // ask blocks in sendEventSyncWithResult, so it runs on its own thread while this thread
        // polls the receiver for up to 200 × 10 ms.
        Thread asker = new Thread(() -> answer.set(call(engine, String.format(invoke, "ask", "7"))));
        asker.start();
        JSONObject ask = null;
        for (int i = 0; i < 200 && ask == null; i++) {
            String last = receiver.last();
            if (last != null && last.contains("onAsk")) ask = JSON.parseObject(last.substring("emitEvent ".length()));
            else Thread.sleep(10);
        }
        assertEquals(7, ask.getJSONArray("args").get(0));
        String traceId = ask.getString("_traceId");
        // The _traceId copied from the onAsk event ties this result to the waiting call, which
        // then returns its msg, 42.
        assertOk(null, call("{'callType':'instance_event_result','serviceName':'" + P + "PlayerImpl','_instanceId':'p1','_traceId':'" + traceId + "','args':[{'status':'success','msg':42}]}"));
        asker.join(2000);
        assertOk(42, answer.get());

        // destroying the instance releases a call still waiting for its result
        answer.set(null);
        // Clearing the events lets the loop below notice the new onAsk as soon as it is sent.
        receiver.events.clear();
        Thread waiting = new Thread(() -> answer.set(call(engine, String.format(invoke, "ask", "8"))));
        waiting.start();
        // Once an event has arrived the second ask is blocked waiting, so the destroy below hits a
        // call in progress.
        for (int i = 0; i < 200 && receiver.last() == null; i++) Thread.sleep(10);
        assertOk(null, call("{'callType':'destroy_instance','serviceName':'" + P + "PlayerImpl','_instanceId':'p1'}"));
        waiting.join(2000);
        // The released call still succeeds, with a null msg.
        assertOk(null, answer.get());
    }

    @Test
    public void poolDecodesInstancesOfOtherEnginesUntilDisposed() {
        // A second engine creates "pooled"; this engine resolves the same instance id through the
        // shared pool, giving 5.
        VolcApiEngine other = new VolcApiEngine(RuntimeEnvironment.getApplication(), new Fixtures.Receiver());
        call(other, "{'callType':'new_instance','serviceName':'" + P + "Counter','_instanceId':'pooled','args':[5]}");
        String countOf = "{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'countOf','args':[{'_type':'instance','_instanceId':'pooled'}]}";
        assertOk(5, call(countOf));
        other.dispose();
        // After the other engine is disposed the id no longer resolves here, and its own map has
        // dropped it.
        assertFail(call(countOf));
        assertNull(other.msgClient.proto.idMapInstance.get("pooled"));
    }
}
