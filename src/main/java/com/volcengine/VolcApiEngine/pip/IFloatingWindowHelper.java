package com.volcengine.VolcApiEngine.pip;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * A single app-wide floating window. Results of open and of the permission request arrive through
 * Listener.onOpenFloatingWindowResult: 0 opened or updated, 1 not supported or settings not
 * reachable, 2 failed or permission refused, 3 nothing changed, 4 permission already held.
 */
public interface IFloatingWindowHelper {

    void setEventListener(Listener listener);

    void openFloatingWindow(Context context, Config config, Map<String, Object> extraData);

    void closeFloatingWindow(Context context);

    void requestOverlayPermission(Context context);

    Config getConfig();

    boolean updateConfig(Config config);

    Map<String, Object> getExtraData();

    boolean isOpen();

    interface Listener {
        void onOpenFloatingWindowResult(int result, Map<String, Object> extraData);

        /**
         * Asked when open finds no overlay permission; true lets the helper request it.
         */
        boolean onRequestOverlayPermission();

        void onCloseFloatingWindow(Map<String, Object> extraData);

        void onClickFloatingWindow(Context context);

        void onClickFloatingWindowCloseBtn(Context context);

        void onClickFloatingWindowRestoreBtn(Context context);

        void onCustomBtnClick(Context context, String btnId, Map<String, Object> extraData);

        void onFloatingWindowScale(Context context, boolean isBigWindow, int oldWidth, int oldHeight, int newWidth, int newHeight);

        void onWindowViewUpdate(View view);
    }

    /**
     * Defaults match those FloatingWindowService reads when an intent extra is missing.
     */
    class Config {
        public float aspectRatio = 16f / 9f;
        public int x = 300;
        public int y = 300;
        /** 0 SurfaceView, 1 TextureView */
        public int viewType = 0;
        public boolean startSmall = false;
        public boolean rememberState = false;

        public Config() {
        }
    }
}
