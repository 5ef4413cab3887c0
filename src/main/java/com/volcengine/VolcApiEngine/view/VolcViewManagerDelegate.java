/*
 * Routes string-named props from a host to the typed setters of a VolcViewManagerInterface. Along
 * the way it records each view in VolcViewManager under its id, so the view can later be fetched
 * by that id.
 */
package com.volcengine.VolcApiEngine.view;

import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

public class VolcViewManagerDelegate<T extends View> {
    static String TAG = "LuxVolcViewManagerDelegate";
    private final VolcViewManagerInterface<T> viewManager;

    public VolcViewManagerDelegate(VolcViewManagerInterface<T> viewManager) {
        this.viewManager = viewManager;
    }

    public void registerView(T view, String viewId) {
        Log.d(TAG, "setView: " + viewId);
        VolcViewManager.putViewById(viewId, view);
    }

    public void setProperty(T view, String prop, @Nullable Object val) {
        Log.d(TAG, "setProperty: " + prop);
        // A viewId both stores the view in the shared map and forwards to the manager. A
        // non-String val throws ClassCastException here.
        if (prop.equals("viewId")) {
            VolcViewManager.putViewById((String) val, view);
            this.viewManager.setViewId(view, (String) val);
        }
        // Props other than viewId, kind and visible are ignored.
        if (prop.equals("kind")) {
            this.viewManager.setKind(view, (String) val);
        }
        if (prop.equals("visible")) {
            // A null val passes the cast and reaches setVisible as null.
            this.viewManager.setVisible(view, (Boolean) val);
        }
    }
}
