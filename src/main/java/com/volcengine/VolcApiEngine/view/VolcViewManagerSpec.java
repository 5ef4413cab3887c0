/*
 * Base for view managers. Each instance builds a delegate bound to itself, which subclasses reach
 * through getDelegate to forward props.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;

public abstract class VolcViewManagerSpec<T extends View> implements VolcViewManagerInterface<T> {
    protected final VolcViewManagerDelegate<T> mDelegate = new VolcViewManagerDelegate<>(this);

    protected VolcViewManagerDelegate<T> getDelegate() {
        return mDelegate;
    }
}
