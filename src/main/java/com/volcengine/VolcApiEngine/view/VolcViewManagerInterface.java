/*
 * Typed setters that VolcViewManagerDelegate calls, one for each prop it recognizes.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;

public interface VolcViewManagerInterface<T extends View> {
    void setViewId(T view, String val);
    void setKind(T view, String val);
    void setVisible(T view, Boolean val);
}
