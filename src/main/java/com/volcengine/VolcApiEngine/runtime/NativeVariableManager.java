/*
 * Holds named variable getters in two separate tables, one synchronous and one callback-based,
 * with the table chosen by which registerVar and getVar overload is called. The same name can
 * exist in both tables independently. Registering a name again replaces its getter. A missing
 * synchronous name yields null. A missing async name resolves the callback immediately with no
 * error and no value, so callers cannot tell it apart from a getter that returned null.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;

public class NativeVariableManager {
    private static final VolcLogger logger = VolcLogger.getInstance();

    HashMap<String, VariableGetter<?>> varMap = new HashMap<>();
    HashMap<String, AsyncVariableGetter<?>> asyncVarMap = new HashMap<>();

    public void registerVar(String name, VariableGetter<?> getVar) {
        this.varMap.put(name, getVar);
        logger.debug("Registered sync variable: %s", name);
    }

    public void registerVar(String name, AsyncVariableGetter<?> getVar) {
        this.asyncVarMap.put(name, getVar);
        logger.debug("Registered async variable: %s", name);
    }

    public Object getVar(String varName, Object[] args) {
        VariableGetter<?> g = this.varMap.get(varName);
        if (g != null) {
            logger.debug("Getting sync variable: %s", varName);
            return g.get(args);
        }
        logger.warn("Sync variable not found: %s", varName);
        return null;
    }

    public void getVar(String varName, Object[] args, AsyncVariableGetterCallback cb) {
        AsyncVariableGetter<?> g = this.asyncVarMap.get(varName);
        if (g != null) {
            logger.debug("Getting async variable: %s", varName);
            g.get(args, cb);
            return;
        }
        logger.warn("Async variable not found: %s", varName);
        // The callback is resolved synchronously on the calling thread in this case, unlike a
        // registered getter, which may resolve later.
        cb.resolve(null, null);
    }

    public interface VariableGetter<T> {
        T get(Object[] args);
    }

    public interface AsyncVariableGetter<T> {
        void get(Object[] args, AsyncVariableGetterCallback<T> callback);
    }

    public interface AsyncVariableGetterCallback<T> {
        void resolve(Exception error, T result);
    }
}
