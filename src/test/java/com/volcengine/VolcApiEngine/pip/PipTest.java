/*
 * Exercises the floating-window helper together with its FloatingWindowService and
 * SystemPictureInPictureHelper under Robolectric. The helper is a singleton that reports to the
 * listener here, which records each callback as a string. Robolectric only records a started
 * service, so open() builds FloatingWindowService from the captured intent to finish opening. The
 * tests cover the open result codes, the overlay-permission path, config updates, a restart
 * without an intent, button clicks, closing, and the system picture-in-picture checks. tearDown
 * destroys the helper after each test, since the singleton's state would otherwise carry over.
 */
package com.volcengine.VolcApiEngine.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.volcengine.VolcApiEngine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PipTest {
    Application app;
    FloatingWindowHelper helper;
    /**
     * Listener callbacks in order, e.g. "open 0 {k=v}" for the result code and the extra map.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * What onRequestOverlayPermission answers; true lets the helper go on to request permission.
     */
    boolean askForPermission = true;
    View windowView;
    final Map<String, Object> extra = Collections.singletonMap("k", "v");

    final IFloatingWindowHelper.Listener listener = new IFloatingWindowHelper.Listener() {
        public void onOpenFloatingWindowResult(int result, Map<String, Object> extraData) { calls.add("open " + result + " " + extraData); }
        public boolean onRequestOverlayPermission() { calls.add("permission?"); return askForPermission; }
        public void onCloseFloatingWindow(Map<String, Object> extraData) { calls.add("closed " + extraData); }
        public void onClickFloatingWindow(Context context) { calls.add("click"); }
        public void onClickFloatingWindowCloseBtn(Context context) { calls.add("closeBtn"); }
        public void onClickFloatingWindowRestoreBtn(Context context) { calls.add("restoreBtn"); }
        public void onCustomBtnClick(Context context, String btnId, Map<String, Object> extraData) { calls.add("btn " + btnId); }
        public void onFloatingWindowScale(Context c, boolean big, int ow, int oh, int nw, int nh) { calls.add("scale"); }
        // The window's view as handed over by the service, used to find the window's buttons.
        public void onWindowViewUpdate(View view) { windowView = view; }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        helper = FloatingWindowHelper.getInstance();
        helper.setEventListener(listener);
    }

    @After
    public void tearDown() {
        helper.destroy();
    }

    /** Opens the window and starts the service the way the system would on the helper's intent. */
    ServiceController<FloatingWindowService> open(IFloatingWindowHelper.Config config) {
        ShadowSettings.setCanDrawOverlays(true);
        helper.openFloatingWindow(app, config, extra);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        // Running create and then startCommand on the captured intent is what actually adds the
        // window and reports the result.
        return Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void openAddsTheWindowAndReportsTheResult() {
        IFloatingWindowHelper.Config config = new IFloatingWindowHelper.Config();
        config.aspectRatio = 1.5f;
        open(config);
        assertTrue(helper.isOpen());
        // Code 0, opened, arrives with the extra map passed to open.
        assertTrue(calls.contains("open 0 {k=v}"));
        // The default viewType 0 yields a SurfaceView carrying the surface_view id.
        assertTrue(windowView instanceof SurfaceView);
        assertEquals(R.id.surface_view, windowView.getId());
        View root = windowView.getRootView();
        assertTrue(root.findViewById(R.id.play_btn) instanceof ImageButton);
        assertTrue(root.findViewById(R.id.progress_bar) instanceof ProgressBar);
        // The helper keeps the very map passed in, not a copy.
        assertSame(extra, helper.getExtraData());
    }

    @Test
    public void withoutOverlayPermissionThePermissionPathRuns() {
        ShadowSettings.setCanDrawOverlays(false);
        helper.openFloatingWindow(app, new IFloatingWindowHelper.Config(), extra);
        // Without permission the listener is asked first; its true answer starts AssistantActivity
        // and starts no service.
        assertEquals("permission?", calls.get(0));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingWindowHelper.AssistantActivity.class.getName(), request.getComponent().getClassName());
        assertFalse(helper.isOpen());
        assertNull(shadowOf(app).getNextStartedService());

        askForPermission = false;
        calls.clear();
        helper.openFloatingWindow(app, new IFloatingWindowHelper.Config(), extra);
        // When the listener refuses, open ends with code 2.
        assertEquals("open 2 {k=v}", calls.get(calls.size() - 1));
    }

    @Test
    public void updateConfigAndReopenWhileRunning() {
        open(new IFloatingWindowHelper.Config());
        IFloatingWindowHelper.Config same = new IFloatingWindowHelper.Config();
        calls.clear();
        helper.openFloatingWindow(app, same, extra);
        // A distinct Config with the same default values gives 3, nothing changed, while the
        // window runs.
        assertEquals("open 3 {k=v}", calls.get(0));

        IFloatingWindowHelper.Config wider = new IFloatingWindowHelper.Config();
        wider.aspectRatio = 2f;
        wider.rememberState = true;
        assertTrue(helper.updateConfig(wider));
        assertSame(wider, helper.getConfig());
        IFloatingWindowHelper.Config bad = new IFloatingWindowHelper.Config();
        bad.aspectRatio = 0;
        // An aspect ratio of 0 is rejected and the earlier config stays in place.
        assertFalse(helper.updateConfig(bad));
        assertSame(wider, helper.getConfig());
        // The ratio-and-position overload keeps the other settings, so rememberState from the
        // earlier config survives.
        assertTrue(helper.updateConfig(1.5f, 10, 20));
        assertTrue(helper.getConfig().rememberState);
    }

    @Test
    public void stickyRestartWithoutIntentOpensWithDefaults() {
        ShadowSettings.setCanDrawOverlays(true);
        // A null intent is what a sticky restart delivers; the service still opens with the Config
        // defaults and a SurfaceView.
        Robolectric.buildService(FloatingWindowService.class).create().get().onStartCommand(null, 0, 1);
        assertTrue(windowView instanceof SurfaceView);
    }

    @Test
    public void buttonsReachTheListenerAndCloseStopsTheWindow() {
        ServiceController<FloatingWindowService> service = open(new IFloatingWindowHelper.Config());
        View root = windowView.getRootView();
        // play and pause reach onCustomBtnClick as "play" and "pause", and new_window_btn reaches
        // the restore callback.
        root.findViewById(R.id.play_btn).performClick();
        root.findViewById(R.id.pause_btn).performClick();
        root.findViewById(R.id.new_window_btn).performClick();
        assertTrue(calls.containsAll(List.of("btn play", "btn pause", "restoreBtn")));

        // The close button reports closeBtn, marks the window closed and stops the service.
        root.findViewById(R.id.close_btn).performClick();
        assertTrue(calls.contains("closeBtn"));
        assertFalse(helper.isOpen());
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // onCloseFloatingWindow, with the extra map, comes only once the service is destroyed.
        assertEquals("closed {k=v}", calls.get(calls.size() - 1));
    }

    @Test
    public void closeFloatingWindowStopsTheService() {
        ServiceController<FloatingWindowService> service = open(new IFloatingWindowHelper.Config());
        helper.closeFloatingWindow(app);
        assertFalse(helper.isOpen());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FloatingWindowService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertTrue(calls.contains("closed {k=v}"));
        // After close and service destruction the helper holds no config.
        assertNull(helper.getConfig());
    }

    @Test
    public void systemPictureInPictureEntersWhereSupported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SystemPictureInPictureHelper.isSupported());
        // A 16:9 ratio enters picture-in-picture, while a ratio of 0 is refused and a null
        // activity counts as not active.
        assertTrue(SystemPictureInPictureHelper.enterPictureInPicture(activity, 16f / 9f, true));
        assertTrue(SystemPictureInPictureHelper.isActive(activity));
        assertFalse(SystemPictureInPictureHelper.enterPictureInPicture(activity, 0f, false));
        assertFalse(SystemPictureInPictureHelper.isActive(null));
    }
}
