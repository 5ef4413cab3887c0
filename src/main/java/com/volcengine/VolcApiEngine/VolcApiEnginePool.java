/*
 * Holds a process-wide singleton that tracks every constructed VolcApiEngine through weak
 * references. decodeArg lets one engine's proto ask the remaining engines to decode a raw argument
 * and returns the first non-null answer. Both methods lock on the pool, and references whose
 * engines were collected are pruned lazily while decoding.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.ProtoImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class VolcApiEnginePool {
    private static final VolcLogger logger = VolcLogger.getInstance();
    
    // Single instance (singleton pattern)
    private static final VolcApiEnginePool instance = new VolcApiEnginePool();

    // Get shared instance
    public static VolcApiEnginePool getInstance() {
        logger.debug("[VolcApiEnginePool] Getting shared instance");
        return instance;
    }

    /**
     * Entries are weak so the pool never keeps an engine alive; cleared references are removed
     * only inside decodeArg.
     */
    private final ArrayList<WeakReference<VolcApiEngine>> engines;

    private VolcApiEnginePool() {
        engines = new ArrayList<>();
        logger.debug("[VolcApiEnginePool] Initialized with engines array");
    }

    public void addEngine(VolcApiEngine engine) {
        if (engine == null) {
            logger.warn("[VolcApiEnginePool] Warning: Attempted to add null engine");
            return;
        }
        synchronized (this) {
            engines.add(new WeakReference<>(engine));
            logger.debug("[VolcApiEnginePool] Added engine, current count: %d", engines.size());
        }
    }

    /**
     * Example: engines A, B and C with ignore equal to A's proto; A is skipped, B returns null (or
     * rawArg itself), C returns "x", so "x" is returned. If no engine gives a value other than null
     * or rawArg, rawArg comes back unchanged. The lock is held while engines decode, so addEngine
     * waits meanwhile.
     */
    public Object decodeArg(Object rawArg, ProtoImpl ignore) {
        synchronized (this) {
            logger.debug("[VolcApiEnginePool] Decoding arg with %d engines", engines.size());
            Iterator<WeakReference<VolcApiEngine>> iterator = engines.iterator();
            while (iterator.hasNext()) {
                WeakReference<VolcApiEngine> engineRef = iterator.next();
                VolcApiEngine engine = engineRef.get();
                if (engine == null) {
                    logger.warn("[VolcApiEnginePool] Warning: Encountered null engine during decode");
                    // Removal goes through the iterator because removing from the ArrayList
                    // directly during iteration would throw ConcurrentModificationException.
                    iterator.remove();
                    continue;
                }
                // Reference comparison: only the exact proto object passed in is skipped.
                if (engine.msgClient.proto == ignore) {
                    continue;
                }
                Object val = engine.decodeArg(rawArg);
                // An engine that cannot resolve the argument hands it back unchanged.
                if (val != null && val != rawArg) {
                    logger.debug("[VolcApiEnginePool] Arg decoded successfully");
                    return val;
                }
            }
            logger.debug("[VolcApiEnginePool] No engine could decode arg");
            return rawArg;
        }
    }
}
