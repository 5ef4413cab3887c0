/*
 * Coordinates a floating overlay window that FloatingWindowService draws, and relays that window's
 * events to one registered Listener. openFloatingWindow checks the input, optionally reloads a
 * saved position from SharedPreferences, checks the overlay permission and, if that permission is
 * held, starts the service with the config as intent extras. Once setService has attached the live
 * service, the config updates, view getters and playback calls are forwarded to it. onStartService
 * and onStopService report the start and the stop to the listener, and onStopService also resets
 * the shared state (mConfig, mExtraDataMap, isRunning, mService). Results reach the listener as
 * integer codes through onOpenFloatingWindowResult.
 */
package com.volcengine.VolcApiEngine.pip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;
import java.util.Map;

public class FloatingWindowHelper implements IFloatingWindowHelper {

    /**
     * Passed only as a bracketed prefix inside each message; VolcLogger logs everything under its
     * own fixed tag.
     */
    private static final String TAG = "FloatingWindowHelper";

    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * One private preferences file holds the last window state; saveWindowState writes these keys
     * and restoreWindowState reads them back.
     */
    private static final String PREFS_NAME = "floating_window_state";
    private static final String KEY_SAVED_X = "saved_x";
    private static final String KEY_SAVED_Y = "saved_y";
    private static final String KEY_SAVED_WIDTH = "saved_width";
    private static final String KEY_SAVED_HEIGHT = "saved_height";
    private static final String KEY_SAVED_ASPECT_RATIO = "saved_aspect_ratio";
    private static final String KEY_SAVED_START_SMALL = "saved_start_small";

    /**
     * volatile so that the double-checked locking in getInstance never publishes a half-built
     * instance to another thread.
     */
    private static volatile FloatingWindowHelper sInstance;

    private IFloatingWindowHelper.Listener mListener;
    private IFloatingWindowHelper.Config mConfig;
    private Map<String, Object> mExtraDataMap;
    /**
     * Set true as soon as startService is called, before the service reports back; cleared by
     * closeFloatingWindow, onStopService and destroy.
     */
    private boolean isRunning;
    /**
     * Stays null until setService runs, and while it is null, updates, state saving, view getters
     * and playback calls do nothing or return null/false.
     */
    private FloatingWindowService mService;

    private FloatingWindowHelper() {
        logger.debug("[PIP][%s] Created FloatingWindowHelper singleton instance", TAG);
    }

    /**
     * 获取单例实例
     *
     * @return FloatingWindowHelper实例
     */
    public static FloatingWindowHelper getInstance() {
        // The first check skips locking on the common path; the second, inside the lock, stops two
        // threads from each creating an instance.
        if (sInstance == null) {
            synchronized (FloatingWindowHelper.class) {
                if (sInstance == null) {
                    sInstance = new FloatingWindowHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears all state but keeps the singleton object, so later getInstance calls return this same
     * object with no listener or config; the service is not stopped here.
     */
    public void destroy() {
        mListener = null;
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
        logger.debug("[PIP][%s] Destroyed FloatingWindowHelper singleton instance", TAG);
    }

    /**
     * 检查系统是否支持画中画功能
     *
     * @return 如果系统版本 >= Android 6.0 (API 23) 返回true；否则返回false
     */
    public static boolean isPictureInPictureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public void setEventListener(Listener listener) {
        mListener = listener;
    }

    public Listener getEventListener() {
        return mListener;
    }

    @Override
    public void openFloatingWindow(Context context, Config config, Map<String, Object> extraData) {
        // A second open while running becomes a reconfigure: code 0 if updateConfig succeeds (and
        // the extra data is replaced), 2 if it fails, 3 if nothing changed. The context and
        // permission checks below are skipped on this path.
        if (isRunning) {
            // 检查配置是否真正发生变化
            if (hasConfigChanged(config)) {
                // 配置发生变化，直接更新
                boolean updateSuccess = updateConfig(config);
                if (mListener != null) {
                    if (updateSuccess) {
                        mExtraDataMap = extraData;
                        mListener.onOpenFloatingWindowResult(0, extraData);
                    } else {
                        mListener.onOpenFloatingWindowResult(2, extraData);
                    }
                }
            } else {
                // 配置没有变化，不进行任何操作
                if (mListener != null) {
                    mListener.onOpenFloatingWindowResult(3, extraData);
                }
            }
            return;
        }

        // config must be non-null here, since its aspectRatio is read directly; a null context or
        // a ratio of zero or less reports code 2.
        if (context == null || config.aspectRatio <= 0) {
            if (mListener != null) {
                mListener.onOpenFloatingWindowResult(2, extraData);
            }
            return;
        }

        // Below API 23 the overlay APIs used below do not exist, so code 1 is reported and nothing
        // is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mListener != null) {
                mListener.onOpenFloatingWindowResult(1, extraData);
            }
            return;
        }

        // Stored before the permission check, yet isRunning stays false on the permission path, so
        // a later openFloatingWindow call runs this whole path again.
        mConfig = config;
        mExtraDataMap = extraData;

        // restoreWindowState writes into the caller's config object, which is the same object as
        // mConfig, so a saved x, y and startSmall replace what the caller passed.
        if (mConfig.rememberState) {
            restoreWindowState(context, config);
        }

        if (!Settings.canDrawOverlays(context)) {

            // The listener decides whether to ask: if it returns true, the settings flow starts
            // and the window is not opened, so the caller must call openFloatingWindow again once
            // permission is granted.
            if (mListener != null && mListener.onRequestOverlayPermission()) {
                requestOverlayPermission(context);
            } else if (mListener != null) {
                mListener.onOpenFloatingWindowResult(2, extraData);
            }
            return;
        }

        // The config goes to the service as intent extras under these string keys.
        Intent intent = new Intent(context, FloatingWindowService.class);
        intent.putExtra("aspect_ratio", mConfig.aspectRatio);
        intent.putExtra("x_pos", mConfig.x);
        intent.putExtra("y_pos", mConfig.y);
        intent.putExtra("view_type", mConfig.viewType);
        intent.putExtra("start_small", mConfig.startSmall);
        intent.putExtra("remember_state", mConfig.rememberState);
        context.startService(intent);

        // Code 0 is not sent here; onStartService sends it, together with mExtraDataMap.
        isRunning = true;
    }

    @Override
    public void closeFloatingWindow(Context context) {
        if (!isRunning) {
            return;
        }

        // Must run before stopService, since saveWindowState reads the live window geometry from
        // mService.
        if (mConfig != null && mConfig.rememberState && mService != null) {
            saveWindowState(context);
        }

        Intent intent = new Intent(context, FloatingWindowService.class);
        context.stopService(intent);

        // mConfig, mExtraDataMap and mService are left as they are; onStopService clears them.
        isRunning = false;
    }

    @Override
    public void requestOverlayPermission(Context context) {
        if (context == null) {
            logger.error("[PIP][%s] Context is null, cannot request overlay permission.", TAG);
            if (mListener != null) {
                // A null context is reported as code 2 with an error map instead of the caller's
                // extra data.
                Map<String, Object> errorData = new HashMap<>();
                errorData.put("error", "Context is null.");
                mListener.onOpenFloatingWindowResult(2, errorData);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                try {
                    // The settings screen is opened by AssistantActivity, whose result callback
                    // reports the outcome; FLAG_ACTIVITY_NEW_TASK is required when starting an
                    // activity from a non-Activity context.
                    Intent intent = new Intent(context, AssistantActivity.class);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    logger.error("[PIP][%s] Could not open overlay settings: %s", TAG, e.getMessage());
                    if (mListener != null) {
                        Map<String, Object> errorData = new HashMap<>();
                        errorData.put("error", "Could not open overlay settings: " + e.getMessage());
                        // A failure to launch the helper activity is reported as code 1 with the
                        // exception message.
                        mListener.onOpenFloatingWindowResult(1, errorData);
                    }
                }
            } else {
                if (mListener != null) {
                    logger.info("[PIP][%s] Overlay permission already granted.", TAG);
                    // Already granted: code 4 with null extra data, and the info line is logged
                    // only when a listener is set.
                    mListener.onOpenFloatingWindowResult(4, null);
                }
            }
        } else {

            logger.info("[PIP][%s] Overlay permission is not managed by user on pre-M devices.", TAG);
            if (mListener != null) {
                mListener.onOpenFloatingWindowResult(4, null);
            }
        }
    }

    @Override
    public Config getConfig() {
        return mConfig;
    }

    /**
     * 更新浮窗配置
     *
     * @param aspectRatio 新的宽高比
     * @return true表示更新成功；false表示更新失败
     */
    public boolean updateConfig(float aspectRatio) {
        // Changes only the aspect ratio in the stored config, in place, keeping x and y; unlike
        // the other overloads it never replaces mConfig.
        if (aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid aspect ratio: %f", TAG, aspectRatio);
            return false;
        }

        if (!isRunning || mService == null) {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }

        try {
            if (mConfig != null) {
                // With no stored config, the service is still updated; only the local copy is
                // skipped.
                mConfig.aspectRatio = aspectRatio;
            }
            mService.updateWindowConfig(aspectRatio);
            logger.debug("[PIP][%s] Aspect ratio updated successfully: aspectRatio=%f", TAG, aspectRatio);
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error updating aspect ratio: %s", TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean updateConfig(Config newConfig) {
        // Runs both checks before anything changes, so on any false return the stored config and
        // the service stay as they were.
        if (newConfig == null || newConfig.aspectRatio <= 0) {
            logger.error("[PIP][%s] updateConfig: Invalid config parameters", TAG);
            return false;
        }

        if (!isRunning || mService == null) {
            logger.error("[PIP][%s] updateConfig: Floating window is not running", TAG);
            return false;
        }

        try {
            // The whole stored config is replaced. The overload below carries the stored view
            // type, startSmall and rememberState over into the new one.
            mConfig = newConfig;
            // newConfig is stored by reference, so any later edit the caller makes to that object
            // also changes what hasConfigChanged compares against.
            mService.updateWindowConfig(newConfig.aspectRatio, newConfig.x, newConfig.y);
            logger.debug("[PIP][%s] Config updated successfully: aspectRatio=%f, x=%d, y=%d", TAG, newConfig.aspectRatio, newConfig.x, newConfig.y);
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error updating config: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * 更新浮窗配置（包含位置参数）
     *
     * @param aspectRatio 新的宽高比
     * @param x           新的X坐标
     * @param y           新的Y坐标
     * @return true表示更新成功；false表示更新失败
     */
    public boolean updateConfig(float aspectRatio, int x, int y) {
        // Checks of the ratio and of the running state are left to updateConfig(Config); with no
        // stored config, the new object keeps Config's own default values for the carried-over
        // fields.
        Config newConfig = new Config();
        newConfig.aspectRatio = aspectRatio;
        newConfig.x = x;
        newConfig.y = y;
        if (mConfig != null) {
            newConfig.viewType = mConfig.viewType;
            newConfig.startSmall = mConfig.startSmall;
            newConfig.rememberState = mConfig.rememberState;
        }
        return updateConfig(newConfig);
    }

    /**
     * 检查配置是否发生变化
     *
     * @param newConfig 新的配置
     * @return true表示配置发生变化；false表示配置没有变化
     */
    private boolean hasConfigChanged(Config newConfig) {
        // A missing config on either side counts as a change; with a null newConfig,
        // openFloatingWindow then gets false from updateConfig and reports code 2.
        if (mConfig == null || newConfig == null) {
            return true;
        }

        // 检查关键配置项是否发生变化
        if (Math.abs(mConfig.aspectRatio - newConfig.aspectRatio) > 0.001f) {
            return true;
        }

        if (mConfig.x != newConfig.x || mConfig.y != newConfig.y) {
            return true;
        }

        if (mConfig.viewType != newConfig.viewType) {
            return true;
        }

        if (mConfig.startSmall != newConfig.startSmall) {
            return true;
        }

        if (mConfig.rememberState != newConfig.rememberState) {
            return true;
        }

        return false;
    }

    @Override
    public Map<String, Object> getExtraData() {
        return mExtraDataMap;
    }

    @Override
    public boolean isOpen() {
        return isRunning;
    }

    /**
     * Hands the window's view to the listener; the view is dropped if no listener is set.
     */
    void setSurfaceView(View windowView) {
        if (mListener != null) {
            logger.debug("[PIP][%s] setWindowView", TAG);
            mListener.onWindowViewUpdate(windowView);
        }
    }

    /**
     * 获取当前悬浮窗中的 SurfaceView（兼容性方法）
     *
     * @return SurfaceView 实例，如果当前不是 SurfaceView 类型或悬浮窗未运行则返回 null
     * @deprecated 建议使用 {@link #getCurrentView()} 方法来获取 View 的泛型实现
     */
    @Deprecated
    public SurfaceView getCurrentSurfaceView() {
        FloatingWindowService service = getService();
        if (service != null) {
            View currentView = service.getCurrentView();
            // Returns null both when there is no service and when the current view is some other
            // type of View.
            return currentView instanceof SurfaceView ? (SurfaceView) currentView : null;
        }
        return null;
    }

    /**
     * 获取当前悬浮窗中的 View（泛型实现）
     *
     * @return View 实例，如果悬浮窗未运行则返回 null
     */
    public View getCurrentView() {
        FloatingWindowService service = getService();
        if (service != null) {
            return service.getCurrentView();
        }
        return null;
    }

    /**
     * 手动触发 Surface 连接
     */
    void triggerSurfaceConnection() {
        // Re-sends the current view to the listener; does nothing without an attached service or a
        // listener.
        View currentView = getCurrentView();
        if (currentView != null && mListener != null) {
            logger.debug("[PIP][%s] Manually triggering surface connection", TAG);
            mListener.onWindowViewUpdate(currentView);
        }
    }

    void triggerCustomBtnClickEvent(Context context, String btnId, Map<String, Object> clickExtraData) {
        if (mListener != null) {
            mListener.onCustomBtnClick(context, btnId, clickExtraData);
        }
    }

    void onClickFloatingWindowCloseBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowCloseBtn(context);
        }
    }

    void onClickFloatingWindowRestoreBtn(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindowRestoreBtn(context);
        }
    }

    void onClickFloatingWindow(Context context) {
        if (mListener != null) {
            mListener.onClickFloatingWindow(context);
        }
    }

    void onFloatingWindowScale(Context context, boolean isBigWindow, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        if (mListener != null) {
            mListener.onFloatingWindowScale(context, isBigWindow, oldWidth, oldHeight, newWidth, newHeight);
        }
    }

    /**
     * Sends the code 0 result that openFloatingWindow leaves out, using the extra data stored at
     * open time.
     */
    void onStartService() {
        if (mListener != null) {
            mListener.onOpenFloatingWindowResult(0, mExtraDataMap);
        }
    }

    /**
     * The listener is told first, so it still gets the extra data map; after the reset the helper
     * is fully closed and the next open starts from the beginning.
     */
    void onStopService() {
        if (mListener != null) {
            mListener.onCloseFloatingWindow(mExtraDataMap);
        }
        mConfig = null;
        mExtraDataMap = null;
        isRunning = false;
        mService = null;
    }

    /**
     * 更新播放状态
     * @param isPlaying true表示播放中，false表示暂停
     */
    public void updatePlaybackState(boolean isPlaying) {
        // Playback and progress updates are silently dropped while no service is attached.
        FloatingWindowService service = getService();
        if (service != null) {
            service.updatePlaybackState(isPlaying);
        }
    }

    /**
     * 更新播放进度
     * @param currentTime 当前播放时间
     * @param duration    总时长
     */
    public void updateProgress(int currentTime, int duration) {
        FloatingWindowService service = getService();
        if (service != null) {
            service.updateProgress(currentTime, duration);
        }
    }

    private FloatingWindowService getService() {
        return mService;
    }

    void setService(FloatingWindowService service) {
        mService = service;
    }

    /**
     * 保存悬浮窗状态到SharedPreferences
     *
     * @param context 上下文
     */
    private void saveWindowState(Context context) {
        if (mService == null) {
            return;
        }

        int[] windowState = mService.getWindowState();
        // Expected layout: x, y, width, height, the aspect ratio as raw float bits, and 1 for the
        // small window; a shorter or null array saves nothing.
        if (windowState == null || windowState.length < 6) {
            return;
        }

        int x = windowState[0];
        int y = windowState[1];
        int width = windowState[2];
        int height = windowState[3];
        // The ratio travels in the int array as its bit pattern, so intBitsToFloat gets back the
        // exact float.
        float aspectRatio = Float.intBitsToFloat(windowState[4]);
        boolean isSmallWindow = windowState[5] == 1;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_SAVED_X, x);
        editor.putInt(KEY_SAVED_Y, y);
        editor.putInt(KEY_SAVED_WIDTH, width);
        editor.putInt(KEY_SAVED_HEIGHT, height);
        editor.putFloat(KEY_SAVED_ASPECT_RATIO, aspectRatio);
        editor.putBoolean(KEY_SAVED_START_SMALL, isSmallWindow);
        // apply() queues the write in the background, so the call does not block on disk.
        editor.apply();

        logger.debug("[PIP][%s] Saved window state: x=%d, y=%d, width=%d, height=%d, aspectRatio=%f, startSmall=%b",
                TAG, x, y, width, height, aspectRatio, isSmallWindow);
    }

    /**
     * 从SharedPreferences恢复悬浮窗状态
     *
     * @param context 上下文
     * @param config  要恢复到的配置对象
     */
    private void restoreWindowState(Context context, Config config) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A default of -1 marks a key that was never saved; the check below then rejects it along
        // with any negative saved position.
        int savedX = prefs.getInt(KEY_SAVED_X, -1);
        int savedY = prefs.getInt(KEY_SAVED_Y, -1);
        int savedWidth = prefs.getInt(KEY_SAVED_WIDTH, -1);
        int savedHeight = prefs.getInt(KEY_SAVED_HEIGHT, -1);
        float savedAspectRatio = prefs.getFloat(KEY_SAVED_ASPECT_RATIO, -1);
        boolean savedStartSmall = prefs.getBoolean(KEY_SAVED_START_SMALL, false);

        // Width and height are only checked and logged here; just x, y and startSmall go into the
        // config.
        if (savedX >= 0 && savedY >= 0 && savedWidth > 0 && savedHeight > 0 && !(savedAspectRatio <= 0)) {
            logger.debug("[PIP][%s] Restoring window state: x=%d, y=%d, width=%d, height=%d, aspectRatio=%f, startSmall=%b",
                    TAG, savedX, savedY, savedWidth, savedHeight, savedAspectRatio, savedStartSmall);

            config.x = savedX;
            config.y = savedY;
            config.startSmall = savedStartSmall;

            // Both branches only log; the position and startSmall are restored either way, and
            // config.aspectRatio keeps the value the caller passed.
            if (Math.abs(savedAspectRatio - config.aspectRatio) > 0.001f) {
                logger.debug("[PIP][%s] Aspect ratio changed from %f to %f, restoring position and startSmall", TAG, savedAspectRatio, config.aspectRatio);
            } else {
                logger.debug("[PIP][%s] Restoring position, size, and startSmall: x=%d, y=%d, startSmall=%b", TAG, savedX, savedY, savedStartSmall);
            }
        } else {
            logger.debug("[PIP][%s] No saved window state found, using config values", TAG);
        }
    }

    /**
     * 用于请求悬浮窗权限的辅助Activity。
     */
    public static class AssistantActivity extends Activity {

        /**
         * Taken once at creation, so if the helper's listener changes while the settings screen is
         * open, the result still goes to the listener captured here.
         */
        private Listener mListener;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mListener = getInstance().getEventListener();

            // onActivityResult does not compare requestCode, so this value only tags the request.
            int overlayRequestCode = 1001;

            // On API 26 and up the settings intent carries no package URI; on 23–25 it targets
            // this app's package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivityForResult(i, overlayRequestCode);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, overlayRequestCode);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // The outcome comes from re-checking canDrawOverlays rather than from resultCode: code
            // 4 if granted, 2 if not. The window is not opened from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    if (mListener != null) {
                        mListener.onOpenFloatingWindowResult(2, null);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onOpenFloatingWindowResult(4, null);
                    }
                }
            }

            // Always finishes, so this activity never stays on screen once settings return.
            finish();
        }
    }
}
