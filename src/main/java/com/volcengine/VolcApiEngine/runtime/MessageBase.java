/*
 * Base of MessageSender and MessageConsumer: holds the ProtoImpl that each engine owns, read as
 * msgClient.proto from the engine, the pool and the event emitters.
 */
package com.volcengine.VolcApiEngine.runtime;

public class MessageBase {
    public final ProtoImpl proto = new ProtoImpl();
}
