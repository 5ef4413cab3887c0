/*
 * Runs a draggable, pinch-resizable overlay window as an Android service; the window holds a video
 * surface and a small set of playback controls. onStartCommand builds the window through initUI,
 * which sizes it from the requested aspect ratio, the screen orientation and optionally saved
 * preferences, and then passes the video view to FloatingWindowHelper. Later calls to
 * updateWindowConfig, updatePlaybackState and updateProgress are posted to a main-thread handler.
 * A FloatingOnTouchListener on the video view moves, zooms, snaps and double-tap-resizes the
 * window by editing the shared mLayoutParams and pushing them through
 * WindowManager.updateViewLayout. The restore button relaunches the app with at most one delayed
 * retry and listens for a stop broadcast, and onDestroy removes the window and any pending
 * callbacks.
 */
package com.volcengine.VolcApiEngine.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Field;
import java.util.List;

/**
 * All window geometry lives in the one mLayoutParams object that initUI creates; every drag, zoom,
 * snap, animation and config update mutates it in place and then calls updateViewLayout. After
 * each zoom, double-tap animation and config update, the video view's own layout params are set to
 * the same pixel size. View work runs on the main thread, either as framework callbacks or through
 * mHandler posts.
 */
public class FloatingWindowService extends Service {
    private static final String TAG = FloatingWindowService.class.getSimpleName();
    private static final VolcLogger logger = VolcLogger.getInstance();

    // Constants
    private static final int LONGER_SIDE_MAX_LEN = 1000;
    /**
     * Insets in raw pixels, not dp, kept between the window and the screen edges when sizing and
     * clamping. The drawable width is the screen width minus MARGIN_LEFT and MARGIN_RIGHT, for
     * example 1080 - 20 - 20 = 1040, and the drawable height likewise uses the top and bottom
     * values.
     */
    private static final int MARGIN_TOP = 40;
    private static final int MARGIN_BOTTOM = 40;
    private static final int MARGIN_LEFT = 20;
    private static final int MARGIN_RIGHT = 20;

    // UI Components
    private WindowManager mWindowManager;
    /**
     * Null until initUI runs; getWindowState and updateWindowConfigInternal check it before
     * reading geometry.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Singleton fetched in onCreate; it receives this service, the video view, and the button, tap
     * and scale events reported below.
     */
    private FloatingWindowHelper mFloatingWindowHelper;

    // Unified view references for switching between SurfaceView and TextureView
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private View mVideoView; // Either the SurfaceView or the TextureView

    /**
     * Root of the inflated overlay added to WindowManager. Layout updates are skipped while it has
     * no window token, that is, before it is attached or after it is removed.
     */
    private View mSmallWindowView;
    /**
     * Non-null only while registered, which is how the register and unregister helpers avoid
     * registering twice or unregistering a receiver that is not registered.
     */
    private ActivityLaunchReceiver mActivityLaunchReceiver;

    // Controls
    private View mPlayBtn, mPauseBtn;
    private View mProgressContainer;
    private ProgressBar mProgressBar;
    private View mCloseBtn, mNewWindowBtn;

    // Playback states
    private boolean mIsPlaying = false;
    /**
     * Last values passed to updateProgress; only their ratio is shown, so the units are whatever
     * the caller uses.
     */
    private int mCurrentTime = 0;
    private int mDuration = 0;

    // Window state
    private int mBaseWindowWidth = 0;
    /**
     * mBaseWindowWidth and mBaseWindowHeight hold the normal, non-small size for the current
     * aspect ratio. getWindowState, updateWindowConfigInternal and applyUiScaleForWindowSize all
     * treat the window as small whenever its width is below mBaseWindowWidth.
     */
    private int mBaseWindowHeight = 0;
    /**
     * Records which control size set updateControlSizes last applied, so applyUiScaleForWindowSize
     * rebuilds the controls only when the small or normal state actually flips.
     */
    private boolean mSmallUi = false;

    /**
     * Passed in place of Context.RECEIVER_NOT_EXPORTED when registerReceiverCompat cannot read
     * that field by reflection.
     */
    private static final int FLAG_FALLBACK_RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * After a launch from the restore button, one check runs LAUNCH_RETRY_DELAY_MS later. If the
     * app is still not in the foreground, one more launch is made, and MAX_LAUNCH_RETRIES caps the
     * count kept in mLaunchRetryCount.
     */
    private static final int LAUNCH_RETRY_DELAY_MS = 600;
    private static final int MAX_LAUNCH_RETRIES = 1;

    /**
     * Reset to 0 on each restore click, on a foreground restore, and whenever the retry runnable
     * decides to stop.
     */
    private int mLaunchRetryCount = 0;
    /**
     * Kept so that a newer schedule or onDestroy can remove a pending retry before it fires.
     */
    private Runnable mLaunchRetryRunnable;

    // Control visibility management
    private boolean mControlsVisible = false;
    /**
     * A single runnable instance, so removeCallbacks in cancelAutoHide drops any pending hide
     * before scheduleAutoHide posts it again. mControlsVisible above says whether the controls are
     * shown right now.
     */
    private Runnable mHideControlsRunnable;
    /**
     * Created on the main looper in onCreate, so the public update methods below need the service
     * to be created before they are called.
     */
    private Handler mHandler;
    private static final int AUTO_HIDE_DELAY = 3000; // Auto hide after 3 seconds

    // Broadcast Action and Extra Keys
    public static final String ACTION_STOP_PIP_SERVICE = "com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE";

    /**
     * Extras read by onStartCommand: the aspect ratio as a width-over-height float, x and y in
     * screen pixels, and a view type where 1 selects TextureView and any other value SurfaceView.
     * Two booleans choose the small start size and whether saved preferences override size and
     * position.
     */
    public static final String INTENT_EXTRA_KEY_ASPECT_RATIO = "aspect_ratio";
    public static final String INTENT_EXTRA_KEY_X_POS = "x_pos";
    public static final String INTENT_EXTRA_KEY_Y_POS = "y_pos";
    public static final String INTENT_EXTRA_KEY_VIEW_TYPE = "view_type";
    public static final String INTENT_EXTRA_KEY_START_SMALL = "start_small";
    public static final String INTENT_EXTRA_KEY_REMEMBER_STATE = "remember_state";

    /**
     * Get the currently active video view (SurfaceView or TextureView).
     */
    public View getCurrentView() {
        return mVideoView;
    }

    /**
     * Packs the window into six ints: x, y, width, height, the normal aspect ratio as raw float
     * bits (Float.intBitsToFloat reverses them), and 1 when narrower than the normal width.
     * Example: base 1040x585 and current 520x292 at 20,300 give {20, 300, 520, 292, bits of about
     * 1.7778, 1}. Returns null before initUI, and the ratio bits are those of 0.0 when no base
     * size exists yet.
     */
    public int[] getWindowState() {
        if (mLayoutParams == null) {
            return null;
        }
        float aspectRatio = 0.0f;
        if (mBaseWindowWidth > 0 && mBaseWindowHeight > 0) {
            aspectRatio = (float) mBaseWindowWidth / (float) mBaseWindowHeight;
        }
        boolean isSmall = mBaseWindowWidth > 0 && mLayoutParams.width < mBaseWindowWidth;
        return new int[]{
                mLayoutParams.x,
                mLayoutParams.y,
                mLayoutParams.width,
                mLayoutParams.height,
                Float.floatToIntBits(aspectRatio),
                isSmall ? 1 : 0
        };
    }

    @Override
    public void onCreate() {
        logger.debug("[PIP][%s] onCreate", TAG);
        super.onCreate();
        // Main-looper handler used for auto-hide, launch retries, and updates posted from other
        // threads.
        mHandler = new Handler(Looper.getMainLooper());
        mHideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        // Registers this instance with the helper before any window exists; the video view is
        // handed over later in onStartCommand.
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.setService(this);
            mFloatingWindowHelper.onStartService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("[PIP][%s] onStartCommand", TAG);

        // Defaults: SurfaceView, normal size, no remembered state. The ratio defaults to 16/9 and
        // the position to 300,300 before clamping. A sticky restart brings no intent, so all of
        // them apply then.
        if (intent == null) intent = new Intent();
        int viewType = intent.getIntExtra(INTENT_EXTRA_KEY_VIEW_TYPE, 0);
        boolean startSmall = intent.getBooleanExtra(INTENT_EXTRA_KEY_START_SMALL, false);
        boolean rememberState = intent.getBooleanExtra(INTENT_EXTRA_KEY_REMEMBER_STATE, false);

        // initUI has to run before setSurfaceView so that mVideoView is set. initUI only creates
        // the view when overlay drawing is allowed on API 23 or later, so otherwise the video view
        // passed here is null on the first start.
        initUI(intent.getFloatExtra(INTENT_EXTRA_KEY_ASPECT_RATIO, 16f / 9f),
                intent.getIntExtra(INTENT_EXTRA_KEY_X_POS, 300),
                intent.getIntExtra(INTENT_EXTRA_KEY_Y_POS, 300),
                viewType,
                startSmall,
                rememberState);
        mFloatingWindowHelper.setSurfaceView(mVideoView);

        // The base Service implementation returns the sticky restart mode, which is why a restart
        // can arrive with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        logger.debug("[PIP][%s] onDestroy", TAG);
        // STOP_FOREGROUND_REMOVE on N and later and the boolean overload before that; both also
        // remove any foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();

        // Unregistering and removing the posted runnables before the view is removed means no
        // pending hide or relaunch runs against a torn-down service.
        unregisterActivityLaunchReceiver();

        // Clean up handlers
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
        if (mHandler != null && mLaunchRetryRunnable != null) {
            mHandler.removeCallbacks(mLaunchRetryRunnable);
            mLaunchRetryRunnable = null;
        }

        // removeView can throw if the view was never attached or is already gone; the exception is
        // logged rather than rethrown, so onStopService below still runs.
        if (mSmallWindowView != null) {
            try {
                mWindowManager.removeView(mSmallWindowView);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
            }
        }

        mFloatingWindowHelper.onStopService();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns null, so clients cannot bind to it.
        return null;
    }

    /**
     * Returns {width, height} in pixels. It uses the WindowMetrics bounds of the current window on
     * API 30 and later, and otherwise the default display metrics, which can leave out system
     * decoration. mWindowManager must already be set.
     */
    private int[] getScreenDimensions() {
        int screenWidth, screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = mWindowManager.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            //noinspection deprecation
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Sets the window type and flags, chooses size and position, then inflates and attaches the
     * overlay and wires the controls. Size comes from the small or normal table and may be
     * replaced by a saved size. Position is clamped into the margins, and when a remembered window
     * changes aspect ratio, edge snapping is applied first. Each call creates a new LayoutParams
     * object.
     */
    private void initUI(float aspectRatio, int x, int y, int viewType, boolean startSmall, boolean rememberState) {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        // TYPE_APPLICATION_OVERLAY is required for app overlay windows from O; TYPE_PHONE is used
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever lies behind it,
        // while touches inside it still reach the overlay.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        int[] screenSize = getScreenDimensions();
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
        int drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
        // Orientation comes from the screen shape alone, so a square screen counts as landscape.
        boolean isPortrait = screenHeight > screenWidth;

        // Check if we should remember and restore saved state
        boolean actualStartSmall = startSmall;
        // With rememberState, the saved flag fully replaces the passed startSmall, and a missing
        // saved value means false.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            boolean savedStartSmall = prefs.getBoolean("saved_start_small", false);
            actualStartSmall = savedStartSmall;
            logger.debug("[PIP][%s] rememberState enabled, using saved startSmall=%b instead of passed startSmall=%b", TAG, savedStartSmall, startSmall);
        }

        // Initialize window base size (the normal, non-small size)
        int[] baseWindowSize = calculateNormalWindowDimensions(
                aspectRatio, drawableWidth, drawableHeight, isPortrait);
        int initialBaseWidth = baseWindowSize[0];
        int initialBaseHeight = baseWindowSize[1];

        // Calculate actual window size based on startSmall
        int width, height;
        // Each small size is half of the matching normal size along the dimension that drives it.
        // Example: 16:9 on a 1080x2340 portrait screen has a drawable width of 1040, so normal is
        // 1040x585 and small is 520x292.
        if (actualStartSmall) {
            int smallWidth, smallHeight;
            if (aspectRatio < 1.0f) {
                // Vertical video: small size
                if (isPortrait) {
                    smallWidth = drawableWidth / 4;
                    smallHeight = (int) (smallWidth / aspectRatio);
                } else {
                    smallHeight = drawableHeight / 2;
                    smallWidth = (int) (smallHeight * aspectRatio);
                }
            } else {
                // Horizontal video: small size
                if (isPortrait) {
                    smallWidth = drawableWidth / 2;
                    smallHeight = (int) (smallWidth / aspectRatio);
                } else {
                    smallHeight = drawableHeight / 4;
                    smallWidth = (int) (smallHeight * aspectRatio);
                }
            }
            // Constrain to screen bounds
            if (smallWidth > drawableWidth) {
                smallWidth = drawableWidth;
                smallHeight = (int) (smallWidth / aspectRatio);
            }
            if (smallHeight > drawableHeight) {
                smallHeight = drawableHeight;
                smallWidth = (int) (smallHeight * aspectRatio);
            }
            width = smallWidth;
            height = smallHeight;
        } else {
            // Use normal size
            width = initialBaseWidth;
            height = initialBaseHeight;
        }

        // Override width/height if remember state is enabled
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            int savedWidth = prefs.getInt("saved_width", -1);
            int savedHeight = prefs.getInt("saved_height", -1);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1);
            
            // Check if aspect ratio matches (with tolerance for floating point comparison)
            if (savedWidth > 0 && savedHeight > 0 && savedAspectRatio > 0 
                    && Math.abs(savedAspectRatio - aspectRatio) < 0.001f) {
                width = savedWidth;
                height = savedHeight;
                logger.debug("[PIP][%s] Restored saved window size: width=%d, height=%d", TAG, width, height);
            }
        }

        // At least 1 px on each side, so a degenerate ratio or a tiny screen never yields a
        // zero-sized window.
        mLayoutParams.width = Math.max(1, width);
        mLayoutParams.height = Math.max(1, height);

        // Keep base size as the normal size, not the current (possibly small) size
        mBaseWindowWidth = initialBaseWidth;
        mBaseWindowHeight = initialBaseHeight;

        // Set x and y position
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            // Check if aspect ratio changed by comparing with saved aspect ratio
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1);
            // Changed means that a saved ratio exists and differs by more than 0.001. With no
            // saved ratio this is false, and the plain clamp in the else branch runs.
            boolean aspectRatioChanged = savedAspectRatio > 0 && Math.abs(savedAspectRatio - aspectRatio) > 0.001f;
            
            if (aspectRatioChanged) {
                // Aspect ratio changed, calculate new position based on edge restoration
                int savedWidth = prefs.getInt("saved_width", -1);
                int savedHeight = prefs.getInt("saved_height", -1);
                int savedX = prefs.getInt("saved_x", -1);
                
                // Check if window was at edge horizontally (with tolerance of 5 pixels)
                boolean wasAtLeftEdge = false;
                boolean wasAtRightEdge = false;
                
                // Edge detection uses the saved x and saved width against the current screen
                // width. The window was at the left edge when saved x is at most MARGIN_LEFT + 5,
                // and at the right edge when saved x is within 5 px of screenWidth - savedWidth -
                // MARGIN_RIGHT. Example: on a 1080 screen with saved width 520, a saved x of 537
                // is 3 px from 540, so the window is pinned right.
                if (savedWidth > 0 && savedX >= 0) {
                    int savedLeftMargin = savedX - MARGIN_LEFT;
                    wasAtLeftEdge = savedLeftMargin <= 5; // Close to left edge
                    
                    int savedRightEdge = screenWidth - savedWidth - MARGIN_RIGHT;
                    int savedDistanceToRightEdge = Math.abs(savedX - savedRightEdge);
                    wasAtRightEdge = savedDistanceToRightEdge <= 5; // Close to right edge
                }
                
                if (wasAtLeftEdge) {
                    // Was at left edge, keep left edge
                    mLayoutParams.x = MARGIN_LEFT;
                    logger.debug("[PIP][%s] Aspect ratio changed, window was at left edge, snapping to left: x=%d", TAG, mLayoutParams.x);
                } else if (wasAtRightEdge) {
                    // Was at right edge, keep right edge with new width
                    mLayoutParams.x = screenWidth - mLayoutParams.width - MARGIN_RIGHT;
                    logger.debug("[PIP][%s] Aspect ratio changed, window was at right edge, snapping to right: x=%d", TAG, mLayoutParams.x);
                } else {
                    // Check if we need constraint (only apply if constraint actually changes the value)
                    int constrainedX = Math.max(MARGIN_LEFT, Math.min(x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
                    if (constrainedX != x) {
                        // Window exceeds bounds, snap to nearest horizontal edge
                        int distanceToLeftEdge = x - MARGIN_LEFT;
                        int distanceToRightEdge = (screenWidth - MARGIN_RIGHT) - (x + mLayoutParams.width);
                        
                        if (distanceToLeftEdge <= distanceToRightEdge) {
                            // Closer to left edge
                            mLayoutParams.x = MARGIN_LEFT;
                        } else {
                            // Closer to right edge
                            mLayoutParams.x = screenWidth - mLayoutParams.width - MARGIN_RIGHT;
                        }
                        logger.debug("[PIP][%s] Aspect ratio changed, snapped window to horizontal edge: x=%d", TAG, mLayoutParams.x);
                    } else {
                        // Window is within bounds, keep the given position
                        mLayoutParams.x = x;
                    }
                }
                
                // Constrain Y to stay within screen bounds (vertical constraint is always applied)
                int constrainedY = Math.max(MARGIN_TOP, Math.min(y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.y = constrainedY;
            } else {
                // Aspect ratio same, clamp the given position
                mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
            }
        } else {
            // Clamps x into [MARGIN_LEFT, screenWidth - width - MARGIN_RIGHT] and y likewise. For
            // example, x 300 with width 1040 on a 1080 screen becomes 20. If the window is wider
            // than the drawable width, the upper bound falls below 20 and max makes x equal to
            // MARGIN_LEFT.
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        }

        // Settings.canDrawOverlays exists from M. Without the permission, or below M, nothing is
        // inflated or added, and the view and control fields are left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            mSmallWindowView = layoutInflater.inflate(R.layout.floating_window_layout, null);
            mSmallWindowView.setBackgroundColor(Color.BLACK);
            // Attaches with the params computed above; every later geometry change goes through
            // updateViewLayout with this same object.
            mWindowManager.addView(mSmallWindowView, mLayoutParams);

            // Apply rounded corners to the entire window on API>=21 by clipping the root view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 12 dp converted to pixels, for example 33 px at density 2.75.
                final float cornerRadius = 12f * getResources().getDisplayMetrics().density;
                // Posted so the outline is installed after the view is attached. The provider
                // builds the rounded rectangle from the view's current width and height each time
                // it is asked.
                mSmallWindowView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSmallWindowView.setClipToOutline(true);
                        mSmallWindowView.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                            }
                        });
                    }
                });
            }

            final FrameLayout surfaceContainer = mSmallWindowView.findViewById(R.id.surface_container);
            if (surfaceContainer != null) {
                surfaceContainer.setBackgroundColor(Color.BLACK);
                // A view already carrying the video id is removed so that the view created below,
                // which reuses that id, is the container's only child with it.
                View old = surfaceContainer.findViewById(R.id.surface_view);
                if (old != null) {
                    surfaceContainer.removeView(old);
                }

                // Initialize SurfaceView/TextureView based on viewType (1 = TextureView)
                if (viewType == 1) {
                    mTextureView = new TextureView(this);
                    mTextureView.setId(R.id.surface_view);
                    // TextureView is non-opaque; a black backdrop is placed beneath it below
                    mTextureView.setOpaque(false);
                    mVideoView = mTextureView;
                    logger.debug("[PIP][%s] Created TextureView", TAG);
                } else {
                    mSurfaceView = new SurfaceView(this);
                    mSurfaceView.setId(R.id.surface_view);
                    mVideoView = mSurfaceView;
                    try {
                        // With both set to false, the SurfaceView's surface sits behind the window
                        // content, so the overlay's buttons draw above the video. A failure is
                        // only logged and the view is still used.
                        mSurfaceView.setZOrderOnTop(false);
                        mSurfaceView.setZOrderMediaOverlay(false);
                    } catch (Throwable t) {
                        logger.warn("[PIP][%s] setZOrder calls failed: %s", TAG, t.getMessage());
                    }
                    logger.debug("[PIP][%s] Created SurfaceView", TAG);
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // MATCH_PARENT fills the container at first; zoom, double-tap and config updates
                // later replace this with explicit pixel sizes.
                mVideoView.setLayoutParams(lp);
                mVideoView.setClickable(true);
                mVideoView.setFocusableInTouchMode(true);
                // Only non-TextureView views get a black background set directly
                if (!(mVideoView instanceof TextureView)) {
                    mVideoView.setBackgroundColor(Color.BLACK);
                }

                // Add a full-size black background under TextureView to avoid system background flashes
                if (mVideoView instanceof TextureView) {
                    View background = new View(this);
                    background.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    background.setBackgroundColor(Color.BLACK);
                    background.setClickable(false);
                    // Index 0 places the black backdrop beneath the TextureView that is added
                    // next.
                    surfaceContainer.addView(background, 0);
                }

                surfaceContainer.addView(mVideoView);

                // Ensure container clips any children to its rounded bounds on API>=21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final float cornerRadius = 12f * getResources().getDisplayMetrics().density;
                    // The listener removes itself first, so clipping and the outline are installed
                    // once, after the first layout pass has given the container a size.
                    surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                surfaceContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                surfaceContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            surfaceContainer.setClipChildren(true);
                            surfaceContainer.setClipToPadding(true);
                            surfaceContainer.setClipToOutline(true);
                            surfaceContainer.setOutlineProvider(new ViewOutlineProvider() {
                                @Override
                                public void getOutline(View view, Outline outline) {
                                    // Before the container has a size the outline is left empty,
                                    // so no zero-sized round rect is set.
                                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                                    }
                                }
                            });
                            surfaceContainer.invalidate();
                            surfaceContainer.requestLayout();
                        }
                    });
                }

                // Only the video view handles drag, zoom and taps; the buttons above it use click
                // listeners instead.
                mVideoView.setOnTouchListener(new FloatingOnTouchListener());
            }

            mPlayBtn = mSmallWindowView.findViewById(R.id.play_btn);
            mPauseBtn = mSmallWindowView.findViewById(R.id.pause_btn);
            mProgressContainer = mSmallWindowView.findViewById(R.id.progress_container);
            mProgressBar = mSmallWindowView.findViewById(R.id.progress_bar);
            mCloseBtn = mSmallWindowView.findViewById(R.id.close_btn);
            // These views are found by id, and the listeners below are attached without null
            // checks, so the inflated layout has to contain every one of them.
            mNewWindowBtn = mSmallWindowView.findViewById(R.id.new_window_btn);

            // Set initial visibility
            hideControls();

            // Apply UI scaling based on window size
            updateControlSizes(actualStartSmall);

            // Setup full-UI button listeners
            mCloseBtn.setOnClickListener(v -> {
                // Unregisters the stop receiver and notifies the helper twice, once to close and
                // once for the click, before stopping. The overlay view itself is removed in
                // onDestroy.
                logger.debug("[PIP][%s] Close button clicked", TAG);
                unregisterActivityLaunchReceiver();
                if (mFloatingWindowHelper != null) {
                    mFloatingWindowHelper.closeFloatingWindow(FloatingWindowService.this);
                    mFloatingWindowHelper.onClickFloatingWindowCloseBtn(FloatingWindowService.this);
                }
                stopSelf();
            });

            mPlayBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Play button clicked", TAG);
                // Play and pause only forward a named event to the helper. Which button shows
                // changes only once updatePlaybackState reports the new state.
                mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "play", null);
                // Schedule auto-hide when user interacts with buttons
                scheduleAutoHide();
            });

            mPauseBtn.setOnClickListener(v -> {
                logger.debug("[PIP][%s] Pause button clicked", TAG);
                mFloatingWindowHelper.triggerCustomBtnClickEvent(FloatingWindowService.this, "pause", null);
                // Schedule auto-hide when user interacts with buttons
                scheduleAutoHide();
            });

            mNewWindowBtn.setOnClickListener(v -> {
                // If the app is already in the foreground, the window simply closes. Otherwise the
                // launch intent is sent and, when it starts, one delayed retry check is armed; the
                // retry counter starts from zero for each click.
                logger.debug("[PIP][%s] New window button clicked", TAG);
                mFloatingWindowHelper.onClickFloatingWindowRestoreBtn(FloatingWindowService.this);

                try {
                    if (handleForegroundRestore()) {
                        return;
                    }

                    String packageName = getPackageName();
                    mLaunchRetryCount = 0;

                    if (performLaunchIntent(packageName)) {
                        scheduleLaunchRetryIfNeeded(packageName);
                    }
                } catch (Exception e) {
                    logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
                }

                // Schedule auto-hide when user interacts with buttons
                scheduleAutoHide();
            });
        }
    }

    /**
     * Does nothing while already registered. It is called before each launch so the relaunched app
     * can stop this service by broadcasting ACTION_STOP_PIP_SERVICE.
     */
    private void registerActivityLaunchReceiver() {
        if (mActivityLaunchReceiver == null) {
            mActivityLaunchReceiver = new ActivityLaunchReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STOP_PIP_SERVICE);
            registerReceiverCompat(filter);
            logger.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
        }
    }

    /**
     * From API 33 the overload that takes flags is used with the not-exported flag, so broadcasts
     * from other apps are not delivered to this receiver. Older releases use the two-argument
     * overload.
     */
    private void registerReceiverCompat(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int flags = 0;
            Integer contextFlag = getContextFlagSafely("RECEIVER_NOT_EXPORTED");
            if (contextFlag != null) {
                flags |= contextFlag;
            } else {
                flags |= FLAG_FALLBACK_RECEIVER_NOT_EXPORTED;
            }
            registerReceiver(mActivityLaunchReceiver, filter, flags);
        } else {
            registerReceiver(mActivityLaunchReceiver, filter);
        }
    }

    private void unregisterReceiverCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(mActivityLaunchReceiver);
        } else {
            unregisterReceiver(mActivityLaunchReceiver);
        }
    }

    /**
     * Reads a public static field of Context by name. It returns null when the field does not
     * exist, is inaccessible, or does not hold an Integer, leaving the fallback to the caller.
     */
    private Integer getContextFlagSafely(String fieldName) {
        try {
            Field field = Context.class.getField(fieldName);
            Object value = field.get(null);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // Field not available on this platform; caller falls back
        }
        return null;
    }

    /**
     * The field is cleared only after a successful unregister. The IllegalArgumentException thrown
     * for a receiver that is not registered is logged and the reference is kept.
     */
    private void unregisterActivityLaunchReceiver() {
        if (mActivityLaunchReceiver != null) {
            try {
                unregisterReceiverCompat();
                mActivityLaunchReceiver = null;
                logger.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
            } catch (IllegalArgumentException e) {
                logger.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
            }
        }
    }

    /**
     * On the stop action it calls stopSelf and then unregisters right away; by the time onDestroy
     * runs the field is already null, so it does not unregister again.
     */
    private class ActivityLaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
            if (ACTION_STOP_PIP_SERVICE.equals(intent.getAction())) {
                stopSelf();
                unregisterActivityLaunchReceiver();
            }
        }
    }

    /**
     * When the app process is already in the foreground, this stops the service and returns true,
     * so the restore button does not launch the app a second time. Otherwise it returns false and
     * changes nothing.
     */
    private boolean handleForegroundRestore() {
        if (!isAppRunningInForeground()) {
            return false;
        }

        logger.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
        unregisterActivityLaunchReceiver();

        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.closeFloatingWindow(this);
        }

        mLaunchRetryCount = 0;
        stopSelf();
        return true;
    }

    /**
     * NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP clears
     * activities above an existing instance of the launch activity. Returns false when the package
     * has no launch activity or startActivity throws; on success it asks the helper to close the
     * window.
     */
    private boolean performLaunchIntent(String packageName) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            logger.error("[PIP][%s] Could not create launch intent for package: %s", TAG, packageName);
            return false;
        }

        logger.debug("[PIP][%s] Launching app with intent: %s", TAG, launchIntent);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        registerActivityLaunchReceiver();

        try {
            startActivity(launchIntent);
            if (mFloatingWindowHelper != null) {
                mFloatingWindowHelper.closeFloatingWindow(this);
            }
            return true;
        } catch (Exception e) {
            logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Arms one delayed check and removes any check left pending by an earlier click. At most one
     * relaunch follows, because the retry itself does not schedule again and the cap is 1.
     */
    private void scheduleLaunchRetryIfNeeded(String packageName) {
        if (mHandler == null) {
            return;
        }
        if (mLaunchRetryRunnable != null) {
            mHandler.removeCallbacks(mLaunchRetryRunnable);
        }

        mLaunchRetryRunnable = () -> {
            // Stops when the app has reached the foreground or the cap is reached, and resets the
            // counter for the next click.
            if (isAppRunningInForeground() || mLaunchRetryCount >= MAX_LAUNCH_RETRIES) {
                mLaunchRetryCount = 0;
                return;
            }

            mLaunchRetryCount++;
            logger.debug("[PIP][%s] App still in background after launch attempt, retrying (%d/%d)", TAG,
                    mLaunchRetryCount,
                    MAX_LAUNCH_RETRIES);
            performLaunchIntent(packageName);
        };

        mHandler.postDelayed(mLaunchRetryRunnable, LAUNCH_RETRY_DELAY_MS);
    }

    // Playback state update methods
    public void updatePlaybackState(boolean isPlaying) {
        // Posted so callers on any thread are handled on the main thread. The new state reaches
        // the buttons only while controls are visible; otherwise it is applied by the next
        // showControls.
        mHandler.post(() -> {
            mIsPlaying = isPlaying;
            updatePlaybackButtonVisibility();
        });
    }

    public void updateProgress(int currentTime, int duration) {
        // Stores the raw values and redraws the bar on the main thread.
        mHandler.post(() -> {
            mCurrentTime = currentTime;
            mDuration = duration;
            updateProgress();
        });
    }

    /**
     * Backward-compatible accessor.
     *
     * @deprecated Use {@link #getCurrentView()} instead, which works for both SurfaceView and TextureView.
     */
    @Deprecated
    public SurfaceView getCurrentSurfaceView() {
        // Null when the TextureView variant is active or no video view was created.
        if (mVideoView instanceof SurfaceView) {
            return (SurfaceView) mVideoView;
        }
        return null;
    }

    // Show video progress
    private void updateProgress() {
        // Truncated percentage of the duration; a zero or negative duration leaves the bar
        // unchanged. Example: 30 of 120 gives 25. The float arithmetic keeps currentTime * 100
        // from overflowing an int.
        if (mDuration > 0) {
            int progress = (int) ((mCurrentTime * 100.0f) / mDuration);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }

    // Touch listener for float window
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * x and y are the raw screen coordinates of the previous event, used for incremental drag
         * deltas. downX and downY stay at the DOWN point for the slop and tap tests.
         */
        private int x, y, downX, downY;
        private boolean isDragging;
        private boolean isDoubleClickAnimating = false;
        /**
         * Pixels a finger must travel on either axis before a touch becomes a drag; a tap must
         * stay under it on both axes.
         */
        private final int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();

        private static final int MODE_NONE = 0;
        private static final int MODE_DRAG = 1;
        private static final int MODE_ZOOM = 2;
        /**
         * MODE_DRAG is set on each DOWN, MODE_ZOOM once a second finger lands more than 10 px from
         * the first, and MODE_NONE after any finger lifts. Move events are acted on only when the
         * pointer count matches the mode.
         */
        private int mode = MODE_NONE;

        /**
         * Finger distance at the previous zoom step, so each move scales by the change since the
         * last event rather than since the pinch began.
         */
        private float oldDist = 1f;
        /**
         * Captured on DOWN from the current window size. Zoom and double-tap keep this ratio for
         * the whole gesture, so rounding in one step does not drift the ratio in the next.
         */
        private float initialAspectRatio;
        private int initialWidth;
        private int initialHeight;

        /**
         * Refreshed on every DOWN by updateScreenMetrics, so a rotation between gestures is picked
         * up by the next gesture.
         */
        private int screenWidth;
        private int screenHeight;

        private int drawableWidth;
        private int drawableHeight;
        private boolean isPortraitScreen;

        private void updateScreenMetrics() {
            int[] screenSize = getScreenDimensions();
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];

            drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
            drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
            isPortraitScreen = screenHeight > screenWidth;
        }

        /**
         * Time of the previous DOWN, not UP; two DOWNs less than DOUBLE_CLICK_TIME_DELTA apart
         * count as a double tap.
         */
        private long lastClickTime = 0;
        private static final long DOUBLE_CLICK_TIME_DELTA = 200; // milliseconds
        /**
         * justHandledDoubleClick marks a gesture that began as a second tap, so its UP does not
         * also count as a single tap. controlsVisibleBeforeGesture records controls hidden by a
         * drag or pinch so that UP can show them again.
         */
        private boolean justHandledDoubleClick = false;
        private boolean controlsVisibleBeforeGesture = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Metrics are refreshed before the animation check, so even a DOWN swallowed during an
            // animation updates them.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateScreenMetrics();
                logger.debug("[PIP][%s] Touch DOWN at (%f, %f)", TAG, event.getX(), event.getY());
            }
            if (isDoubleClickAnimating) {
                // Reset mode on DOWN, and consume ALL events to prevent drag
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mode = MODE_NONE;
                    logger.debug("[PIP][%s] Touch consumed during double click animation", TAG);
                }
                return true; // Consume ALL events, including drag
            }
            // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = x = (int) event.getRawX();
                    downY = y = (int) event.getRawY();
                    mode = MODE_DRAG;
                    // The ratio and size at touch start feed the zoom bounds and the double-tap
                    // toggle; the height here is always at least 1, so the division is defined.
                    initialAspectRatio = (float) mLayoutParams.width / mLayoutParams.height;
                    initialWidth = mLayoutParams.width;
                    initialHeight = mLayoutParams.height;

                    // Track touch interaction for auto-hide
                    cancelAutoHide();

                    // Log aspect ratio for debugging
                    logger.debug("[PIP][%s] ACTION_DOWN: mode=%d, aspectRatio=%f, size=%dx%d", TAG, mode, initialAspectRatio, initialWidth, initialHeight);

                    // Reset justHandledDoubleClick on new touch
                    justHandledDoubleClick = false;

                    // Example: DOWNs at 1000 ms and 1150 ms are 150 ms apart, under 200, so this
                    // is a double tap. lastClickTime then goes to 0, so the next DOWN is recorded
                    // as a fresh first tap instead of forming a triple.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                        logger.debug("[PIP][%s] Double tap detected! Time delta: %d ms", TAG, (currentTime - lastClickTime));
                        handleDoubleClick(v);
                        justHandledDoubleClick = true;
                        lastClickTime = 0; // Reset to avoid triple clicks being interpreted
                    } else {
                        lastClickTime = currentTime;
                        logger.debug("[PIP][%s] Single tap recorded, waiting for potential double tap", TAG);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN: // Second finger down
                    justHandledDoubleClick = false;
                    // A second finger closer than 10 px to the first leaves the mode at drag. Drag
                    // moves require exactly one pointer, so such a gesture moves nothing until a
                    // finger lifts.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mode = MODE_ZOOM;
                        logger.debug("[PIP][%s] ACTION_POINTER_DOWN: mode=%d, oldDist=%f", TAG, mode, oldDist);
                        // Hide controls during pinch-to-zoom if they are currently visible
                        if (mControlsVisible) {
                            controlsVisibleBeforeGesture = true;
                            hideControls();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                        handleDragMove(v, event);
                    } else if (mode == MODE_ZOOM && event.getPointerCount() == 2) {
                        handleZoomMove(v, event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // If in ZOOM mode, any finger lifting implies the zoom interaction is over for this gesture.
                    boolean wasZooming = (mode == MODE_ZOOM);
                    // Only a gesture that stayed a one-finger DRAG until now can end as a tap.
                    boolean wasSingleFinger = (mode == MODE_DRAG);
                    // Any finger lifting ends the gesture; the remaining finger of a pinch has no
                    // effect until a new DOWN.
                    mode = MODE_NONE;

                    // Restore controls if they were hidden for the gesture
                    if (controlsVisibleBeforeGesture) {
                        controlsVisibleBeforeGesture = false;
                        showControls();
                    }

                    // isDragging is also set by every zoom move, so a finished pinch ends up here
                    // and snaps. On POINTER_UP the pointer count still includes the lifting
                    // finger, which is why the end of a pinch relies on wasZooming.
                    if (isDragging) {
                        isDragging = false;
                        logger.debug("[PIP][%s] Stopped dragging", TAG);
                        // Snap when the last finger is lifted, or when a zoom gesture ends
                        if (event.getPointerCount() == 1 || wasZooming) {
                            animateSnapToEdge(v);
                            if (mControlsVisible) {
                                scheduleAutoHide();
                            }
                        }
                    } else if (wasSingleFinger && event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        // This is a tap (single finger down and up, not dragging)
                        if (!justHandledDoubleClick && Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop) {
                            logger.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                            toggleControlsVisibility();
                            // Trigger helper callback for single tap
                            mFloatingWindowHelper.onClickFloatingWindow(FloatingWindowService.this);

                            // Schedule auto-hide when controls become visible
                            if (mControlsVisible) {
                                scheduleAutoHide();
                            }
                        }
                    }
                    break;
            }
            return true;
        }

        /**
         * Dragging starts once movement from the DOWN point exceeds touchSlop on either axis;
         * after that, the raw delta since the last event is applied. While dragging, y stays
         * inside the top and bottom margins but x only inside the screen itself, so a side edge
         * can be touched until the snap on release moves the window to a margin.
         */
        private void handleDragMove(View v, MotionEvent event) {
            // Track touch interaction for auto-hide
            cancelAutoHide();

            int nowRawX = (int) event.getRawX();
            int nowRawY = (int) event.getRawY();

            if (!isDragging) {
                if (Math.abs(nowRawX - downX) > touchSlop || Math.abs(nowRawY - downY) > touchSlop) {
                    isDragging = true;
                    justHandledDoubleClick = false;
                    logger.debug("[PIP][%s] Started dragging", TAG);
                    // Hide controls when dragging starts
                    if (mControlsVisible) {
                        controlsVisibleBeforeGesture = true;
                        hideControls();
                    }
                }
            }

            // The first dragging step moves by the delta since the last event, not since DOWN,
            // because x and y are updated on every move even before dragging starts; the slop
            // already travelled therefore does not cause a jump.
            if (isDragging) {
                // Calculate movement since last event
                int movedX = nowRawX - x;
                int movedY = nowRawY - y;

                // Update layout params
                mLayoutParams.x += movedX;
                mLayoutParams.y += movedY;

                // Keep within vertical margins and horizontal screen bounds during drag
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, (screenWidth - mLayoutParams.width)));

                try {
                    // Without a window token the view is detached, and updateViewLayout would
                    // throw, so the update is skipped.
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                } catch (Exception e) {
                    logger.error("[PIP][%s] Error updating view layout during drag: %s", TAG, e.getMessage());
                }
            }

            // Always update x and y for the next calculation
            x = nowRawX;
            y = nowRawY;
        }

        /**
         * Scales the window by the finger-distance ratio and bounds the result by a minimum and
         * maximum chosen from video and screen orientation. It keeps the pinch midpoint fixed,
         * clamps the position, then syncs the video view and control sizes. Example: at x 100 with
         * the midpoint 200 px into a 400 px window growing to 600, the midpoint sits at screen
         * 300, so the new x is 300 - 200 * 600 / 400 = 0.
         */
        private void handleZoomMove(View v, MotionEvent event) {
            // Track touch interaction for auto-hide
            cancelAutoHide();

            float newDist = spacing(event);
            if (newDist > 10f) {
                // getX and getY are relative to the video view, which fills the window, so adding
                // the window position turns the midpoint into screen coordinates.
                float midX = (event.getX(0) + event.getX(1)) / 2;
                float midY = (event.getY(0) + event.getY(1)) / 2;

                float midScreenX = mLayoutParams.x + midX;
                float midScreenY = mLayoutParams.y + midY;

                float scale = newDist / oldDist;

                int widthBeforeScale = mLayoutParams.width;
                int heightBeforeScale = mLayoutParams.height;

                int newWidth = (int) (widthBeforeScale * scale);
                int newHeight = (int) (heightBeforeScale * scale);

                // Size bounds depend on video and screen orientation
                int minAllowedWidth, minAllowedHeight;
                int maxAllowedWidth, maxAllowedHeight;

                // Bounds by case, where W and H are the drawable width and height: a vertical
                // video on a portrait screen is W/4 to W/2 wide, and on a landscape screen H/3 to
                // H tall. A horizontal video on a portrait screen is W/2 to W wide, and on a
                // landscape screen W/4 to W/2 wide.
                if (initialAspectRatio < 1.0f) { // Vertical video
                    if (isPortraitScreen) {
                        maxAllowedWidth = drawableWidth / 2;
                        maxAllowedHeight = (int) (maxAllowedWidth / initialAspectRatio);

                        minAllowedWidth = drawableWidth / 4;
                        minAllowedHeight = (int) (minAllowedWidth / initialAspectRatio);
                        // Ensure maxAllowedHeight does not exceed screen available height
                        if (maxAllowedHeight > drawableHeight) {
                            maxAllowedHeight = drawableHeight;
                            maxAllowedWidth = (int) (maxAllowedHeight * initialAspectRatio);
                        }
                    } else { // Landscape screen, vertical video
                        maxAllowedHeight = drawableHeight; // Allow max height
                        maxAllowedWidth = (int) (maxAllowedHeight * initialAspectRatio);

                        minAllowedHeight = drawableHeight / 3;
                        minAllowedWidth = (int) (minAllowedHeight * initialAspectRatio);
                        // Ensure maxAllowedWidth does not exceed screen available width
                        if (maxAllowedWidth > drawableWidth) {
                            maxAllowedWidth = drawableWidth;
                            maxAllowedHeight = (int) (maxAllowedWidth / initialAspectRatio);
                        }
                    }
                } else { // Horizontal video (initialAspectRatio >= 1.0f)
                    if (isPortraitScreen) {
                        // 宽的视频在竖屏上，最大宽度可以接近屏幕宽度
                        maxAllowedWidth = drawableWidth;
                        maxAllowedHeight = (int) (maxAllowedWidth / initialAspectRatio);

                        minAllowedWidth = drawableWidth / 2;
                        minAllowedHeight = (int) (minAllowedWidth / initialAspectRatio);
                    } else { // Landscape screen, horizontal video
                        maxAllowedWidth = drawableWidth / 2;
                        maxAllowedHeight = (int) (maxAllowedWidth / initialAspectRatio);

                        minAllowedWidth = drawableWidth / 4;
                        minAllowedHeight = (int) (minAllowedWidth / initialAspectRatio);
                        // Ensure maxAllowedHeight does not exceed screen available height
                        if (maxAllowedHeight > drawableHeight) {
                            maxAllowedHeight = drawableHeight;
                            maxAllowedWidth = (int) (maxAllowedHeight * initialAspectRatio);
                        }
                    }
                }

                // Floors at 1 px so tiny screens or extreme ratios never give a zero-sized window.
                minAllowedWidth = Math.max(1, minAllowedWidth);
                minAllowedHeight = Math.max(1, minAllowedHeight);

                // Apply calculated bounds
                if (scale < 1.0f) { // Zooming out
                    newWidth = Math.max(minAllowedWidth, newWidth);
                    newHeight = (int) (newWidth / initialAspectRatio);
                    if (newHeight < minAllowedHeight) {
                        newHeight = minAllowedHeight;
                        newWidth = (int) (newHeight * initialAspectRatio);
                    }
                } else { // Zooming in
                    newWidth = Math.min(maxAllowedWidth, newWidth);
                    newHeight = (int) (newWidth / initialAspectRatio);
                    if (newHeight > maxAllowedHeight) {
                        newHeight = maxAllowedHeight;
                        newWidth = (int) (newHeight * initialAspectRatio);
                    }
                }

                // The height is always recomputed from the clamped width, so the ratio from touch
                // start holds and the earlier height checks only shape the width. Example: 16:9 on
                // a 2340x1080 landscape screen has a drawable width of 2300 and a maximum of 1150,
                // so a pinch towards 1300 px wide ends at 1150x646.
                newWidth = Math.max(minAllowedWidth, Math.min(newWidth, maxAllowedWidth));
                newHeight = (int) (newWidth / initialAspectRatio);

                // Update floating window position so the pinch midpoint stays in place
                mLayoutParams.x = (int) (midScreenX - midX * newWidth / widthBeforeScale);
                mLayoutParams.y = (int) (midScreenY - midY * newHeight / heightBeforeScale);

                mLayoutParams.width = newWidth;
                mLayoutParams.height = newHeight;

                // Keep within vertical margins and horizontal screen bounds during zoom
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, (screenWidth - mLayoutParams.width)));

                // Update the SurfaceView/TextureView layout params to match the new window size
                if (mVideoView != null) {
                    ViewGroup.LayoutParams vp = mVideoView.getLayoutParams();
                    if (vp != null) {
                        vp.width = mLayoutParams.width;
                        vp.height = mLayoutParams.height;
                        mVideoView.setLayoutParams(vp);
                    }
                }

                if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                    mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                }
                oldDist = newDist; // Update oldDist for continuous scaling
                // Switches the controls between the small and normal sets when the width crosses
                // the base width.
                applyUiScaleForWindowSize();
            }
            // Set even when the fingers are within 10 px, so the UP that ends any two-finger move
            // snaps instead of being tested as a tap.
            isDragging = true; // Treat multi-finger move as a drag for subsequent ACTION_UP handling
        }

        /**
         * Euclidean distance between the first two pointers, or 0 with fewer than two.
         */
        private float spacing(MotionEvent event) {
            if (event.getPointerCount() < 2) return 0;
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Toggles between a large and a small size for the ratio from touch start, animating
         * position and size together over 200 ms while all touches are swallowed. The window keeps
         * its corner nearest the margins fixed, and the end position is clamped into the margins.
         * Example: 16:9 on a 1080x2340 portrait screen gives large 1040x585 and small 520x292 with
         * thresholds 780 and 438, so a 1040 px wide window shrinks to 520x292.
         */
        private void handleDoubleClick(View v) {
            logger.debug("[PIP][%s] Double tap detected, resizing window", TAG);

            // Mark that we're starting a double-click animation
            isDoubleClickAnimating = true;

            // Track touch interaction for auto-hide
            cancelAutoHide();

            // Capture the state at the START of the animation
            int animStartX = mLayoutParams.x;
            int animStartY = mLayoutParams.y;
            int animStartWidth = mLayoutParams.width;
            int animStartHeight = mLayoutParams.height;

            // Calculate max and small sizes for toggle logic based on the aspect ratio captured at touch down
            int maxWidth, maxHeight, smallWidth, smallHeight;

            // The large and small sizes use the same fractions as calculateNormalWindowDimensions
            // and initUI's small table for each case, so a double tap moves between the two sizes
            // the window can start with.
            if (initialAspectRatio < 1.0f) { // Vertical video
                if (isPortraitScreen) {
                    // Max: half of available width
                    maxWidth = drawableWidth / 2;
                    maxHeight = (int) (maxWidth / initialAspectRatio);
                    // Small: quarter of available width
                    smallWidth = drawableWidth / 4;
                    smallHeight = (int) (smallWidth / initialAspectRatio);
                } else { // Landscape screen, vertical video
                    // Max: full available height
                    maxHeight = drawableHeight;
                    maxWidth = (int) (maxHeight * initialAspectRatio);
                    // Small: half of available height
                    smallHeight = drawableHeight / 2;
                    smallWidth = (int) (smallHeight * initialAspectRatio);
                }
            } else { // Horizontal video
                if (isPortraitScreen) {
                    // Max: full available width
                    maxWidth = drawableWidth;
                    maxHeight = (int) (maxWidth / initialAspectRatio);
                    // Small: half of available width
                    smallWidth = drawableWidth / 2;
                    smallHeight = (int) (smallWidth / initialAspectRatio);
                } else { // Landscape screen, horizontal video
                    // Max: half of available height
                    maxHeight = drawableHeight / 2;
                    maxWidth = (int) (maxHeight * initialAspectRatio);
                    // Small: quarter of available height
                    smallHeight = drawableHeight / 4;
                    smallWidth = (int) (smallHeight * initialAspectRatio);
                }
            }

            // Ensure calculated sizes don't exceed screen bounds
            if (maxWidth > drawableWidth) {
                maxWidth = drawableWidth;
                maxHeight = (int) (maxWidth / initialAspectRatio);
            }
            if (maxHeight > drawableHeight) {
                maxHeight = drawableHeight;
                maxWidth = (int) (maxHeight * initialAspectRatio);
            }

            if (smallWidth > drawableWidth) {
                smallWidth = drawableWidth;
                smallHeight = (int) (smallWidth / initialAspectRatio);
            }
            if (smallHeight > drawableHeight) {
                smallHeight = drawableHeight;
                smallWidth = (int) (smallHeight * initialAspectRatio);
            }

            // The window shrinks when either side is past the midpoint between the large and small
            // sizes, and grows otherwise. A size set by pinching therefore moves to whichever end
            // it is past.
            int threshold = (maxWidth + smallWidth) / 2;
            int thresholdHeight = (maxHeight + smallHeight) / 2;
            int targetWidth, targetHeight;
            if (animStartWidth > threshold || animStartHeight > thresholdHeight) {
                // Currently larger than threshold, shrink to small size
                targetWidth = smallWidth;
                targetHeight = smallHeight;
            } else {
                // Currently smaller than threshold, enlarge to max size
                targetWidth = maxWidth;
                targetHeight = maxHeight;
            }

            // Ensure target dimensions don't exceed screen bounds
            if (targetWidth > drawableWidth) {
                targetWidth = drawableWidth;
                targetHeight = (int) (targetWidth / initialAspectRatio);
            }
            if (targetHeight > drawableHeight) {
                targetHeight = drawableHeight;
                targetWidth = (int) (targetHeight * initialAspectRatio);
            }

            // Ensure minimum dimensions
            targetWidth = Math.max(1, targetWidth);
            targetHeight = Math.max(1, targetHeight);
            
            logger.debug("[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d", 
                    TAG, initialAspectRatio, isPortraitScreen, animStartWidth, animStartHeight, maxWidth, maxHeight, smallWidth, smallHeight, targetWidth, targetHeight);

            // Ties count as left and top. Example: a window in the lower right that grows from
            // 520x292 to 1040x585 keeps its bottom right corner, so x moves left by 520 and y up
            // by 293 before clamping.
            final int finalX, finalY;
            
            // 计算窗口到四个边缘的距离
            int distanceToLeft = animStartX - MARGIN_LEFT;
            int distanceToRight = (screenWidth - MARGIN_RIGHT) - (animStartX + animStartWidth);
            int distanceToTop = animStartY - MARGIN_TOP;
            int distanceToBottom = (screenHeight - MARGIN_BOTTOM) - (animStartY + animStartHeight);
            
            // 判断靠近哪个边缘
            boolean nearLeft = distanceToLeft <= distanceToRight;
            boolean nearTop = distanceToTop <= distanceToBottom;
            
            if (nearLeft && nearTop) {
                // 左上角：锚定左上角，向右下扩展
                finalX = animStartX;
                finalY = animStartY;
            } else if (!nearLeft && nearTop) {
                // 右上角：锚定右上角，向左下扩展
                finalX = animStartX + animStartWidth - targetWidth;
                finalY = animStartY;
            } else if (nearLeft && !nearTop) {
                // 左下角：锚定左下角，向右上扩展
                finalX = animStartX;
                finalY = animStartY + animStartHeight - targetHeight;
            } else {
                // 右下角：锚定右下角，向左上扩展
                finalX = animStartX + animStartWidth - targetWidth;
                finalY = animStartY + animStartHeight - targetHeight;
            }

            // Use constrain to keep within screen bounds
            final int clampedFinalX = Math.max(MARGIN_LEFT, Math.min(finalX, (screenWidth - MARGIN_RIGHT - targetWidth)));
            final int clampedFinalY = Math.max(MARGIN_TOP, Math.min(finalY, (screenHeight - MARGIN_BOTTOM - targetHeight)));

            // Save final values for the animation callbacks
            final int finalWidth = targetWidth;
            final int finalHeight = targetHeight;

            // Each frame interpolates linearly from the values captured above; intermediate frames
            // also resize the video view and can flip the control sizes.
            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                float fraction = (float) animation.getAnimatedValue();

                mLayoutParams.x = animStartX + (int) ((clampedFinalX - animStartX) * fraction);
                mLayoutParams.y = animStartY + (int) ((clampedFinalY - animStartY) * fraction);
                mLayoutParams.width = animStartWidth + (int) ((finalWidth - animStartWidth) * fraction);
                mLayoutParams.height = animStartHeight + (int) ((finalHeight - animStartHeight) * fraction);

                if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                    mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    // Update video view layout to match window size during animation
                    if (mVideoView != null) {
                        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
                        if (lp != null) {
                            lp.width = mLayoutParams.width;
                            lp.height = mLayoutParams.height;
                            mVideoView.setLayoutParams(lp);
                        }
                    }
                }
                applyUiScaleForWindowSize();
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Mark animation as in progress
                    isDoubleClickAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end values are applied exactly, whatever the truncation of the last
                    // animated frame; clearing the flag here lets touches through again.
                    isDoubleClickAnimating = false;

                    // Ensure final position and size are set correctly
                    mLayoutParams.x = clampedFinalX;
                    mLayoutParams.y = clampedFinalY;
                    mLayoutParams.width = finalWidth;
                    mLayoutParams.height = finalHeight;

                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                        // Update video view layout to match final window size
                        if (mVideoView != null) {
                            ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
                            if (lp != null) {
                                lp.width = finalWidth;
                                lp.height = finalHeight;
                                mVideoView.setLayoutParams(lp);
                                mVideoView.requestLayout();
                            }
                        }
                    }
                    // Trigger helper callback for scale change
                    if (mFloatingWindowHelper != null) {
                        // isZoomed is true when either side grew; the helper receives both the
                        // start and end sizes.
                        boolean isZoomed = (finalWidth > animStartWidth) || (finalHeight > animStartHeight);
                        mFloatingWindowHelper.onFloatingWindowScale(FloatingWindowService.this, isZoomed,
                                animStartWidth, animStartHeight, finalWidth, finalHeight);
                    }
                    
                    // Reschedule auto-hide after animation
                    if (mControlsVisible) {
                        scheduleAutoHide();
                    }
                }
            });
            animator.start();
        }

        /**
         * Moves the window to the left or right margin, depending on which half of the screen
         * holds its centre, over 200 ms; y is unchanged. Example: on a 1080 screen, a 520 px
         * window at x 400 has its centre at 660, past 540, so it goes to 1080 - 520 - 20 = 540.
         */
        private void animateSnapToEdge(View v) {
            int windowWidth = mLayoutParams.width;
            int currentX = mLayoutParams.x;
            int targetX;

            if (currentX + windowWidth / 2 < screenWidth / 2) {
                targetX = MARGIN_LEFT;
            } else {
                targetX = screenWidth - windowWidth - MARGIN_RIGHT;
            }

            if (currentX == targetX) return; // No animation needed if already at edge

            ValueAnimator animator = ValueAnimator.ofInt(currentX, targetX);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                mLayoutParams.x = (int) animation.getAnimatedValue();

                mLayoutParams.x = Math.max(0, mLayoutParams.x);
                mLayoutParams.x = Math.min(mLayoutParams.x, (screenWidth - windowWidth));

                try {
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                } catch (IllegalArgumentException e) {
                    // View might be detached if service is stopping during animation
                    logger.warn("[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, e.getMessage());
                    if (animation.isRunning()) { // Try to cancel animation to prevent further issues
                        animation.cancel();
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Foreground means a process named exactly after the package with IMPORTANCE_FOREGROUND, so a
     * process whose name has a suffix does not count. Before Lollipop, the package of the top
     * task's top activity is compared instead. A missing ActivityManager or process list gives
     * false.
     */
    private boolean isAppRunningInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        String packageName = getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName) &&
                            appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        logger.debug("[PIP][%s] App is running in foreground: %s", TAG, packageName);
                        return true;
                    }
                }
            }
        } else {
            //noinspection deprecation
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                ActivityManager.RunningTaskInfo topTask = tasks.get(0);
                if (topTask.topActivity != null && packageName.equals(topTask.topActivity.getPackageName())) {
                    logger.debug("[PIP][%s] App is running in foreground (legacy method): %s", TAG, packageName);
                    return true;
                }
            }
        }

        logger.debug("[PIP][%s] App is not running in foreground: %s", TAG, packageName);
        return false;
    }

    // Window control methods
    public void updateWindowConfig(float aspectRatio) {
        // Keeps the current position, re-clamped for the new size.
        updateWindowConfigInternal(aspectRatio, null, null);
    }

    public void updateWindowConfig(float aspectRatio, int x, int y) {
        // Moves to the given position, clamped into the margins.
        updateWindowConfigInternal(aspectRatio, x, y);
    }

    /**
     * Initialization is checked on the caller's thread, while the resize itself is posted to the
     * main thread. The window keeps its small or normal state, judged against the old base width,
     * but takes the fresh size for the new ratio, so a size set by pinching is replaced.
     * Exceptions inside the post are only logged.
     */
    private void updateWindowConfigInternal(float aspectRatio, Integer x, Integer y) {
        if (mWindowManager == null || mLayoutParams == null || mSmallWindowView == null) {
            logger.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
            return;
        }

        mHandler.post(() -> {
            try {
                int[] screenSize = getScreenDimensions();
                int screenWidth = screenSize[0];
                int screenHeight = screenSize[1];

                int drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
                int drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
                boolean isPortrait = screenHeight > screenWidth;

                // Recalculate base (normal) dimensions based on new aspect ratio
                int[] windowSize = calculateNormalWindowDimensions(
                        aspectRatio, drawableWidth, drawableHeight, isPortrait);

                int normalWidth = windowSize[0];
                int normalHeight = windowSize[1];

                // Check if window is currently in small state
                // Compare current width with old base width to determine if it's small
                int oldBaseWidth = mBaseWindowWidth;
                // Has to be read before the base is overwritten below; for example, with base 1040
                // and width 520 the window stays small.
                boolean isCurrentlySmall = oldBaseWidth > 0 && mLayoutParams.width < oldBaseWidth;

                // Calculate target size based on current state
                int width, height;
                if (isCurrentlySmall) {
                    // Maintain small size
                    int smallWidth, smallHeight;
                    // Same small-size table as in initUI, applied to the new ratio.
                    if (aspectRatio < 1.0f) {
                        // Vertical video: small size
                        if (isPortrait) {
                            smallWidth = drawableWidth / 4;
                            smallHeight = (int) (smallWidth / aspectRatio);
                        } else {
                            smallHeight = drawableHeight / 2;
                            smallWidth = (int) (smallHeight * aspectRatio);
                        }
                    } else {
                        // Horizontal video: small size
                        if (isPortrait) {
                            smallWidth = drawableWidth / 2;
                            smallHeight = (int) (smallWidth / aspectRatio);
                        } else {
                            smallHeight = drawableHeight / 4;
                            smallWidth = (int) (smallHeight * aspectRatio);
                        }
                    }
                    // Constrain to screen bounds
                    if (smallWidth > drawableWidth) {
                        smallWidth = drawableWidth;
                        smallHeight = (int) (smallWidth / aspectRatio);
                    }
                    if (smallHeight > drawableHeight) {
                        smallHeight = drawableHeight;
                        smallWidth = (int) (smallHeight * aspectRatio);
                    }
                    width = smallWidth;
                    height = smallHeight;
                    logger.debug("[PIP][%s] Window is in small state, keeping small size: width=%d, height=%d", TAG, width, height);
                } else {
                    // Use normal size
                    width = normalWidth;
                    height = normalHeight;
                }

                // Update base size (keep base as normal size for future calculations)
                mBaseWindowWidth = normalWidth;
                mBaseWindowHeight = normalHeight;

                mLayoutParams.width = Math.max(1, width);
                mLayoutParams.height = Math.max(1, height);

                // Update x and y position
                updateWindowPosition(screenWidth, screenHeight, x, y);

                // The window is updated first and the video view next, so both end at the new
                // size.
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);

                // Update video view layout
                updateSurfaceViewLayout();

                // Update controls - maintain size state if in small mode
                updateControlSizes(isCurrentlySmall);
                applyUiScaleForWindowSize();

                String positionInfo = (x != null && y != null) ? "config" : "aspect ratio";
                logger.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d",
                        TAG, positionInfo, aspectRatio, mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height);

            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
            }
        });
    }

    /**
     * Converts dp to pixels with rounding, for example 20 dp at density 2.75 is 55 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Applies one of two fixed control sizes and records which in mSmallUi. Each icon size is the
     * button size minus the padding on both sides: corner icons are 10 dp small or 20 dp normal,
     * and centre icons 16 dp or 30 dp. Centre buttons only get a minimum size, so their layout can
     * still make them larger.
     */
    private void updateControlSizes(boolean small) {
        mSmallUi = small;
        int cornerBtnPx = small ? dp(20) : dp(40);
        int cornerPadPx = small ? dp(5) : dp(10);
        int centerBtnMinPx = small ? dp(28) : dp(50);
        int centerPadPx = small ? dp(6) : dp(10);
        int progressHeightPx = small ? dp(2) : dp(4);

        // Calculate icon sizes (button size minus padding)
        int cornerIconSize = cornerBtnPx - 2 * cornerPadPx;
        int centerIconSize = centerBtnMinPx - 2 * centerPadPx;

        // Corner buttons (by id): adjust both button size and icon size
        if (mCloseBtn != null) {
            ViewGroup.LayoutParams lp = mCloseBtn.getLayoutParams();
            if (lp != null) {
                lp.width = cornerBtnPx;
                lp.height = cornerBtnPx;
                mCloseBtn.setLayoutParams(lp);
            }
            mCloseBtn.setPadding(cornerPadPx, cornerPadPx, cornerPadPx, cornerPadPx);
            // Scale the icon itself
            scaleButtonIcon(mCloseBtn, cornerIconSize);
        }
        if (mNewWindowBtn != null) {
            ViewGroup.LayoutParams lp = mNewWindowBtn.getLayoutParams();
            if (lp != null) {
                lp.width = cornerBtnPx;
                lp.height = cornerBtnPx;
                mNewWindowBtn.setLayoutParams(lp);
            }
            mNewWindowBtn.setPadding(cornerPadPx, cornerPadPx, cornerPadPx, cornerPadPx);
            // Scale the icon itself
            scaleButtonIcon(mNewWindowBtn, cornerIconSize);
        }

        // Center play/pause buttons: adjust both button size and icon size
        if (mPlayBtn != null) {
            mPlayBtn.setMinimumWidth(centerBtnMinPx);
            mPlayBtn.setMinimumHeight(centerBtnMinPx);
            mPlayBtn.setPadding(centerPadPx, centerPadPx, centerPadPx, centerPadPx);
            scaleButtonIcon(mPlayBtn, centerIconSize);
        }
        if (mPauseBtn != null) {
            mPauseBtn.setMinimumWidth(centerBtnMinPx);
            mPauseBtn.setMinimumHeight(centerBtnMinPx);
            mPauseBtn.setPadding(centerPadPx, centerPadPx, centerPadPx, centerPadPx);
            scaleButtonIcon(mPauseBtn, centerIconSize);
        }

        // Progress bar height
        View progressBar = null;
        if (mProgressContainer != null) {
            // The bar is looked up by id inside the progress container rather than through
            // mProgressBar.
            progressBar = mProgressContainer.findViewById(R.id.progress_bar);
        }
        if (progressBar != null) {
            ViewGroup.LayoutParams p = progressBar.getLayoutParams();
            if (p != null) {
                p.height = progressHeightPx;
                progressBar.setLayoutParams(p);
            }
        }
    }

    // Scale button icon by wrapping the drawable to control its intrinsic size
    private void scaleButtonIcon(View button, int targetSize) {
        // Only an ImageButton has an icon drawable to resize; any other view is left unchanged.
        if (button == null || !(button instanceof ImageButton)) {
            return;
        }
        ImageButton imageButton = (ImageButton) button;
        Drawable originalDrawable = imageButton.getDrawable();
        if (originalDrawable != null) {
            // Keep a reference to the original drawable for drawing
            final Drawable originalDrawableRef = originalDrawable.mutate();
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23+ : Use DrawableWrapper
                DrawableWrapper wrapper = new DrawableWrapper(originalDrawableRef) {
                    @Override
                    public int getIntrinsicWidth() {
                        return targetSize;
                    }
                    
                    @Override
                    public int getIntrinsicHeight() {
                        return targetSize;
                    }
                    
                    @Override
                    public void setBounds(int left, int top, int right, int bottom) {
                        super.setBounds(left, top, right, bottom);
                    }
                };
                imageButton.setImageDrawable(wrapper);
            } else {
                // Below API 23: custom wrapper that draws the original centered at the target size
                Drawable customWrapper = new Drawable() {
                    private Rect mBounds = new Rect();
                    
                    @Override
                    public void draw(Canvas canvas) {
                        // Calculate center position
                        int availableWidth = mBounds.width();
                        int availableHeight = mBounds.height();
                        int iconLeft = mBounds.left + (availableWidth - targetSize) / 2;
                        int iconTop = mBounds.top + (availableHeight - targetSize) / 2;
                        
                        // Set bounds for the original drawable
                        originalDrawableRef.setBounds(iconLeft, iconTop, 
                                                      iconLeft + targetSize, 
                                                      iconTop + targetSize);
                        originalDrawableRef.draw(canvas);
                    }
                    
                    @Override
                    public void setAlpha(int alpha) {
                        originalDrawableRef.setAlpha(alpha);
                    }
                    
                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {
                        originalDrawableRef.setColorFilter(colorFilter);
                    }
                    
                    @Override
                    public int getOpacity() {
                        return originalDrawableRef.getOpacity();
                    }
                    
                    @Override
                    public int getIntrinsicWidth() {
                        return targetSize;
                    }
                    
                    @Override
                    public int getIntrinsicHeight() {
                        return targetSize;
                    }
                    
                    @Override
                    public void setBounds(int left, int top, int right, int bottom) {
                        mBounds.set(left, top, right, bottom);
                    }
                };
                imageButton.setImageDrawable(customWrapper);
            }
            
            // Ensure the button uses CENTER scale type
            imageButton.setScaleType(ImageView.ScaleType.CENTER);
            imageButton.setAdjustViewBounds(false);
        }
    }


    /**
     * Does nothing until a base size exists; otherwise it rebuilds the controls only when the
     * width-below-base test changes the small state.
     */
    private void applyUiScaleForWindowSize() {
        if (mBaseWindowWidth <= 0) return;
        boolean smallNow = mLayoutParams.width < mBaseWindowWidth;
        if (smallNow != mSmallUi) {
            updateControlSizes(smallNow);
        }
    }

    /**
     * Fits the video's longer side to the drawable width on a portrait screen or the drawable
     * height on a landscape one, then shrinks to fit the other bound. Example: 16:9 on a 2340x1080
     * landscape screen, with a 2300x1000 drawable area, starts at width 1000 and gives 1000x562.
     */
    private int[] calculateWindowDimensions(float aspectRatio, int drawableWidth, int drawableHeight, boolean isPortrait) {
        int width, height;

        // Use available dimension based on orientation
        int maxLen = isPortrait ? drawableWidth : drawableHeight;

        if (aspectRatio >= 1.0f) {
            // Landscape video (width >= height)
            width = maxLen;
            height = (int) (width / aspectRatio);

            // Height control logic
            if (isPortrait && width > drawableWidth) {
                // In portrait mode, constrain width first
                width = drawableWidth;
                height = (int) (width / aspectRatio);
            }

            if (!isPortrait && height > drawableHeight) {
                // In landscape, constrain height
                height = drawableHeight;
                width = (int) (height * aspectRatio);
            }
        } else {
            // Portrait video (height > width)
            height = maxLen;
            width = (int) (height * aspectRatio);

            // Width control logic
            if (!isPortrait && height > drawableHeight) {
                // In landscape mode, constrain height first
                height = drawableHeight;
                width = (int) (height * aspectRatio);
            }

            if (isPortrait && width > drawableWidth) {
                // In portrait mode, constrain width
                width = drawableWidth;
                height = (int) (width / aspectRatio);
            }
        }

        logger.debug("[PIP][%s] calculateWindowDimensions result: width=%d, height=%d", TAG, width, height);
        return new int[]{width, height};
    }

    // Normal window size depending on video and screen orientation
    private int[] calculateNormalWindowDimensions(float aspectRatio, int drawableWidth, int drawableHeight, boolean isPortrait) {
        // A vertical video fills half the drawable width on a portrait screen and the full
        // drawable height on a landscape one; a horizontal video fills the full width or half the
        // height. Each case then shrinks to fit the other bound. Example: 9:16 gives 520x924 on a
        // 1080x2340 portrait screen and 562x1000 on a 2340x1080 landscape one.
        int width, height;
        logger.debug("[PIP][%s] calculateNormalWindowDimensions: aspectRatio=%f, isPortrait=%b", TAG, aspectRatio, isPortrait);

        if (aspectRatio < 1.0f) { // Portrait video
            if (isPortrait) {
                // Portrait screen, portrait video: half of available width, height calculated
                width = drawableWidth / 2;
                height = (int) (width / aspectRatio); // Height based on width
                // Ensure height doesn't exceed available height
                if (height > drawableHeight) {
                    height = drawableHeight;
                    width = (int) (height * aspectRatio);
                }
            } else {
                // Landscape screen, portrait video: full available height, width calculated
                height = drawableHeight;
                width = (int) (height * aspectRatio); // Width based on height
                // Ensure width doesn't exceed available width
                if (width > drawableWidth) {
                    width = drawableWidth;
                    height = (int) (width / aspectRatio);
                }
            }
        } else { // Landscape video (aspectRatio >= 1.0f)
            if (isPortrait) {
                // Portrait screen, landscape video: full available width, height calculated
                width = drawableWidth;
                height = (int) (width / aspectRatio); // Height based on width
                // Ensure height doesn't exceed available height
                if (height > drawableHeight) {
                    height = drawableHeight;
                    width = (int) (height * aspectRatio);
                }
            } else {
                // Landscape screen, landscape video: half of available height, width calculated
                height = drawableHeight / 2;
                width = (int) (height * aspectRatio); // Width based on height
                // Ensure width doesn't exceed available width
                if (width > drawableWidth) {
                    width = drawableWidth;
                    height = (int) (width / aspectRatio);
                }
            }
        }
        return new int[]{width, height};
    }

    /**
     * Clamps either the given position or the current one into the margins; if the window is too
     * wide for the range, the left and top margins win.
     */
    private void updateWindowPosition(int screenWidth, int screenHeight, Integer x, Integer y) {
        if (x != null && y != null) {
            // Use provided x and y values
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(x, (screenWidth - mLayoutParams.width - MARGIN_RIGHT)));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(y, (screenHeight - mLayoutParams.height - MARGIN_BOTTOM)));

        } else {
            // Re-clamp the current position to fit the new size within margins
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(mLayoutParams.x, (screenWidth - mLayoutParams.width - MARGIN_RIGHT)));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, (screenHeight - mLayoutParams.height - MARGIN_BOTTOM)));
        }
    }

    /**
     * Gives the video view the window's pixel size, replacing the MATCH_PARENT set in initUI.
     */
    private void updateSurfaceViewLayout() {
        if (mVideoView != null) {
            ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
            if (lp != null) {
                lp.width = mLayoutParams.width;
                lp.height = mLayoutParams.height;
                mVideoView.setLayoutParams(lp);
                mVideoView.requestLayout();
            }
        }
    }

    // Methods for managing control visibility
    private void toggleControlsVisibility() {
        if (mControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * The flag is set before updatePlaybackButtonVisibility, which does nothing while controls are
     * hidden. Play and pause are brought to the front last, above the corner buttons and the
     * progress bar, and each show restarts the three-second auto-hide.
     */
    private void showControls() {
        mControlsVisible = true;
        logger.debug("[PIP][%s] Showing controls", TAG);

        // Update button visibility based on playback state (only when controls are visible)
        updatePlaybackButtonVisibility();

        // Show corner buttons
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.VISIBLE);
            mCloseBtn.bringToFront();
        }
        if (mNewWindowBtn != null) {
            mNewWindowBtn.setVisibility(View.VISIBLE);
            mNewWindowBtn.bringToFront();
        }

        // Show progress container
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
            mProgressContainer.bringToFront();
        }

        // Ensure center buttons are on top
        if (mPlayBtn != null) {
            mPlayBtn.bringToFront();
        }
        if (mPauseBtn != null) {
            mPauseBtn.bringToFront();
        }

        scheduleAutoHide();
    }

    /**
     * Hides every control and cancels any pending hide; the auto-hide runnable also calls this.
     */
    private void hideControls() {
        mControlsVisible = false;
        logger.debug("[PIP][%s] Hiding controls", TAG);

        // Hide all control buttons including close button
        if (mPlayBtn != null) {
            mPlayBtn.setVisibility(View.GONE);
        }
        if (mPauseBtn != null) {
            mPauseBtn.setVisibility(View.GONE);
        }
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.GONE);
        }
        if (mNewWindowBtn != null) {
            mNewWindowBtn.setVisibility(View.GONE);
        }

        // Cancel auto-hide timer
        cancelAutoHide();
    }

    /**
     * Shows exactly one of play and pause to match mIsPlaying, and does so only while the controls
     * are visible.
     */
    private void updatePlaybackButtonVisibility() {
        // Only update button visibility if controls are visible
        if (!mControlsVisible) {
            return;
        }
        
        if (mIsPlaying) {
            // Show pause button, hide play button
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.GONE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // Show play button, hide pause button
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.VISIBLE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels first, so repeated interactions push the hide back to three seconds after the latest
     * one instead of stacking several hides.
     */
    private void scheduleAutoHide() {
        cancelAutoHide();
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.postDelayed(mHideControlsRunnable, AUTO_HIDE_DELAY);
        }
    }

    /**
     * The null checks cover calls made before onCreate has set the handler and runnable.
     */
    private void cancelAutoHide() {
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
    }
}
