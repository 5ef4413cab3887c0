/*
 * Keeps one static map from string ids to view objects. VolcViewManagerDelegate fills it and
 * callers read views back by id.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public class VolcViewManager {
    /**
     * The map is static and unsynchronized, and a repeated id replaces the earlier view. An
     * unknown id yields null from getViewById.
     */
    private static final HashMap<String, Object> viewMap = new HashMap<>();

    public static void putViewById(String id, Object view) {
        viewMap.put(id, view);
    }

    // A FrameLayout container is unwrapped to its first child when it has one.
    public static Object getViewById(String id) {
        Object view = viewMap.get(id);
        if (view instanceof FrameLayout) {
            View subView = ((FrameLayout) view).getChildAt(0);
            if (subView != null) {
                view = subView;
            }
        }
        return view;
    }
}
