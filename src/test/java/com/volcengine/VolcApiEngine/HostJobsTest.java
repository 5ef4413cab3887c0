/*
 * Checks the engine's host-side jobs. Image-source objects passed as arguments are turned into
 * Bitmaps from a file, an asset path or an HTTP URL, and views registered through
 * VolcViewManagerDelegate are reached by id with their methods run on the main thread. It also
 * checks that VolcLogger drops messages below its level. Callback requests wait on a latch,
 * because image loading and main-thread work may answer after callApi returns.
 */
package com.volcengine.VolcApiEngine;

import static com.volcengine.VolcApiEngine.EngineTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.view.VolcViewManagerDelegate;
import com.volcengine.VolcApiEngine.view.VolcViewManagerInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Image arguments, registered views and the logger, as a host app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    /**
     * setUp creates the counter "img" whose width(Bitmap) method receives the decoded images.
     */
    static final String P = Fixtures.P;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    VolcApiEngine engine;

    @Before
    public void setUp() {
        engine = new VolcApiEngine(RuntimeEnvironment.getApplication(), new Fixtures.Receiver());
        EngineTest.call(engine, "{'callType':'new_instance','serviceName':'" + P + "Counter','_instanceId':'img','args':[]}");
    }

    Spec.Return widthOf(String source) throws InterruptedException {
        return callBack("{'callType':'instance_method_invoke','serviceName':'" + P + "Counter','_instanceId':'img','methodName':'width','args':[" + source + "]}");
    }

    /**
     * The latch lets the callback arrive later on another thread; no answer within 5 seconds fails
     * the test.
     */
    Spec.Return callBack(String json) throws InterruptedException {
        AtomicReference<Spec.Return> ret = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        engine.callApi(q(json), r -> { ret.set(r); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return ret.get();
    }

    @Test
    public void bitmapArgumentsLoadFromImageSources() throws Exception {
        File png = tmp.newFile("six.png");
        // A 6×4 PNG, so a returned width of 6 shows the file was decoded into a Bitmap.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        assertEquals(6, widthOf("{'uri':'file://" + png.getPath() + "'}").msg);
        assertEquals(6, widthOf("{'_type':'asset','uri':'" + png.getPath() + "'}").msg);
        String source = "{'uri':'" + png.getPath() + "'}";
        // A bare path also loads in the string form of callApi and for a static method.
        assertEquals(6, EngineTest.call(engine, "{'callType':'instance_method_invoke','serviceName':'" + P + "Counter','_instanceId':'img','methodName':'width','args':[" + source + "]}").get("msg"));
        assertEquals(6, callBack("{'callType':'plain_api_call','serviceName':'" + P + "Calc','methodName':'widthOf','args':[" + source + "]}").msg);
        // Port 0 lets the system pick a free port; the handler serves the PNG's bytes with status
        // 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/six.png", ex -> {
            byte[] body = Files.readAllBytes(png.toPath());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            assertEquals(6, widthOf("{'uri':'http://localhost:" + server.getAddress().getPort() + "/six.png'}").msg);
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void bitmapThatFailsToLoadFailsTheCall() throws Exception {
        // A source naming a missing file fails the call instead of passing null.
        Spec.Return ret = widthOf("{'uri':'" + tmp.getRoot() + "/missing.png'}");
        assertEquals("failed", ret.status);
        // a source without a uri is left as it is
        assertEquals(-1, widthOf("{'width':3}").msg);
    }

    @Test
    public void viewCallsFindRegisteredViewsAndRunOnMainThread() throws Exception {
        Fixtures.LabelView first = new Fixtures.LabelView(RuntimeEnvironment.getApplication());
        Fixtures.LabelView second = new Fixtures.LabelView(RuntimeEnvironment.getApplication());
        AtomicReference<String> viewId = new AtomicReference<>();
        // The delegate routes property names to the interface's setters: "viewId" to setViewId,
        // "visible" to setVisible.
        VolcViewManagerDelegate<Fixtures.LabelView> delegate = new VolcViewManagerDelegate<>(new VolcViewManagerInterface<Fixtures.LabelView>() {
            public void setViewId(Fixtures.LabelView view, String val) { viewId.set(val); }
            public void setKind(Fixtures.LabelView view, String val) { }
            public void setVisible(Fixtures.LabelView view, Boolean val) { view.setVisibility(val ? View.VISIBLE : View.GONE); }
        });
        // first is registered directly as "view-1"; second is later found as "view-2" after its
        // viewId property is set.
        delegate.registerView(first, "view-1");
        delegate.setProperty(second, "viewId", "view-2");
        assertEquals("view-2", viewId.get());
        delegate.setProperty(second, "visible", false);
        assertEquals(View.GONE, second.getVisibility());
        // The "$View" service with a view id as _instanceId calls a method on the registered view.
        String set = "{'callType':'instance_method_invoke','serviceName':'$View','_instanceId':'%s','methodName':'setLabel','args':['%s']}";

        assertEquals("success", JSON.parseObject(engine.callApi(q(String.format(set, "view-1", "a")))).getString("status"));
        assertEquals("a", first.label);
        // Called from the test thread, which is Robolectric's main thread, setLabel runs there
        // directly.
        assertTrue(first.onMain);

        AtomicReference<String> sync = new AtomicReference<>();
        AtomicReference<Spec.Return> async = new AtomicReference<>();
        // From a worker thread, both the blocking and the callback call must still run setLabel on
        // the main thread.
        Thread worker = new Thread(() -> {
            sync.set(engine.callApi(q(String.format(set, "view-2", "b"))));
            engine.callApi(q(String.format(set, "view-1", "c")), async::set);
        });
        worker.start();
        // The main looper is idled by hand, up to 500 × 5 ms, so work posted to it runs while the
        // worker waits.
        for (int i = 0; i < 500 && (worker.isAlive() || async.get() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("success", JSON.parseObject(sync.get()).getString("status"));
        assertEquals("b", second.label);
        assertTrue(second.onMain);
        assertEquals("success", async.get().status);
        assertEquals("c", first.label);
        assertTrue(first.onMain);

        // An id no view was registered under fails the call.
        JSONObject unknown = JSON.parseObject(engine.callApi(q(String.format(set, "no-view", "d"))));
        assertEquals("failed", unknown.getString("status"));
    }

    @Test
    public void loggerDropsMessagesBelowItsLevel() {
        // The level is static and shared, so finally resets it to WARN whatever the test does.
        VolcLogger logger = VolcLogger.getInstance();
        try {
            VolcLogger.setLogLevel(VolcLogger.LogLevel.WARN);
            ShadowLog.clear();
            // info is below WARN and is dropped; the warn and error messages go through format, so
            // %d becomes 2 and 3.
            logger.info("[HostJobsTest] hidden %d", 1);
            logger.warn("[HostJobsTest] shown %d", 2);
            logger.error("[HostJobsTest] {\"a\":%d}", 3);
            // Joins all messages logged under the "VolcApiEngine" tag into one string.
            String all = ShadowLog.getLogsForTag("VolcApiEngine").stream().map(l -> l.msg).reduce("", String::concat);
            assertFalse(all.contains("hidden"));
            assertTrue(all.contains("[HostJobsTest] shown 2"));
            assertTrue(all.contains("{\"a\":3}"));
            // NONE silences even error.
            VolcLogger.setLogLevel(VolcLogger.LogLevel.NONE);
            ShadowLog.clear();
            logger.error("[HostJobsTest] silenced");
            assertTrue(ShadowLog.getLogsForTag("VolcApiEngine").isEmpty());
        } finally {
            VolcLogger.setLogLevel(VolcLogger.LogLevel.WARN);
        }
    }
}
