/*
 * Starts the SDK as a game would, against StubServer, then checks the result of the start
 * callback, the speed-up engine and the floating button. The native JS bridge is checked through
 * the JSON requests it accepts. destroy() must undo the start, and the full-screen page must open
 * with the bridge attached. setUp only prepares overlay permission, ABI and a clean tool config;
 * each test calls start() after changing what it needs. Bridge callbacks and the start result
 * share the results list, so lastCallback reads the most recent entry.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.SpeedEngine;
import stubs.StubServer;

import static com.mivaria.operate.TestSupport.await;
import static com.mivaria.operate.TestSupport.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's start as a game joins it: initImpl against the server stand-in, the JS bridge's
 * queries, speed-up and floating button, destroyImpl, and the full-screen page.
 */
@RunWith(RobolectricTestRunner.class)
public class TheeOperateTest {

    private StubServer server;
    private ActivityController<Activity> game;
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // By default the tests allow overlays and report an arm64 ABI. Individual tests override
        // either one before calling start().
        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // The tool config outlives a start (the provider keeps the last one fetched).
        GameTool.getInstance().provider.conf = null;
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        TheeOperate.destroy(game.get());
        // Removes any tool-conf handler a test registered, so the next test sees StubServer's
        // default config.
        StubServer.APIS.remove("tool-conf");
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Starts the SDK and waits for the start result. It then idles the main looper so work the
     * start posted, such as showing the floater, has run before the asserts.
     */
    private void start() {
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), results::add);
        await(() -> !results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject bridge(String json) throws Exception {
        // Each call asks TheeOperate for a new native bridge whose callbacks add to results. The
        // bridge's synchronous string answer is parsed as JSON, so an empty answer reads as a
        // JSONObject of length 0.
        IOperateNative bridge = (IOperateNative) TheeOperate.invoke("newImplNative", game.get(), results::add);
        return new JSONObject(bridge.invoke(json));
    }

    /** The last callback's method name. */
    private String lastCallback() {
        // Callbacks arrive as JSONObjects whose methodName is the callback name passed in the
        // request, here "ok" or "failed".
        return ((JSONObject) results.get(results.size() - 1)).optString("methodName");
    }

    /**
     * A successful start reports 0, runs the floater and sets the speed to 2 from the default
     * config. It sends one dllReport request carrying game_id=1001 and reports both the
     * dynamic-loading and accelerator events.
     */
    @Test
    public void initImplStartsTheToolsAndReports_destroyImplUndoesIt() throws Exception {
        start();
        assertEquals(0, results.get(0));
        assertTrue(GameTool.getInstance().getFloater().isRunning());
        assertEquals(2f, SpeedEngine.getSpeed(), 0f);
        assertTrue(((JSONObject) TheeOperate.invoke("getSpeedupState", game.get(), null)).getBoolean("speedup_enabled"));
        await(() -> server.requests("/api/conf-dllReport").size() == 1 && reported(server, "dynamic_loading_success"));
        assertTrue(server.requests("/api/conf-dllReport").get(0).body().contains("game_id=1001"));
        assertTrue(reported(server, "accelerator_execute"));

        // These calls through invoke answer "{}". An unknown method name also answers "{}" rather
        // than throwing.
        assertEquals("{}", TheeOperate.invoke("forceShowHideFloatWindow", game.get(), null));
        assertFalse(GameTool.getInstance().getFloater().isRunning());
        assertEquals("{}", TheeOperate.invoke("destroyClicker", game.get(), null));
        assertEquals("{}", TheeOperate.invoke("noSuchMethod", game.get(), null));

        // destroy resets the speed to 1, clears the loaded implementation and detaches the
        // floater's view.
        TheeOperate.destroy(game.get());
        assertEquals(1f, SpeedEngine.getSpeed(), 0f);
        assertNull(DLLImplApk.singleton().getImpl());
        assertFalse(GameTool.getInstance().getFloater().view.isAttachedToWindow());
    }

    @Test
    public void withoutToolConfigInitImplAnswers3AndNoToolStarts() throws Exception {
        // A tool-conf answer with code 1 makes the start report 3. No tool starts, and every tool
        // query answers empty or false.
        StubServer.APIS.put("tool-conf", req -> "{\"code\":1,\"message\":\"no config\"}");
        start();
        assertEquals(3, results.get(0));
        assertFalse(GameTool.getInstance().getFloater().isRunning());
        assertEquals(0, bridge("{\"name\":\"getGameToolSwitch\"}").length());
        assertEquals(0, ((JSONObject) TheeOperate.invoke("getSpeedupState", game.get(), null)).length());
        assertEquals(0, bridge("{\"name\":\"getSpeedupRate\"}").length());
        assertFalse(bridge("{\"name\":\"isSpeedupRunning\"}").getBoolean("isSpeedupRunning"));
        assertFalse(bridge("{\"name\":\"isSpeedupMinimalMode\"}").getBoolean("isSpeedupMinimalMode"));
    }

    /**
     * Without overlay permission the start still reports 0, but neither the floater nor speed-up
     * runs, and the speed stays at 1.
     */
    @Test
    public void withoutAlertPermissionNeitherFloaterNorSpeedupRuns() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        assertEquals(0, results.get(0));
        assertFalse(GameTool.getInstance().getFloater().isRunning());
        assertEquals(1f, SpeedEngine.getSpeed(), 0f);
        assertFalse(bridge("{\"name\":\"hasAlertPermission\"}").getBoolean("result"));
        // Requesting the permission answers false and launches the system's overlay-permission
        // settings screen.
        assertFalse(bridge("{\"name\":\"requestAlertPermission\"}").getBoolean("result"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(game.get()).getNextStartedActivity().getAction());
        // startSpeedup fails without overlay permission, so the onFailure name comes back.
        bridge("{\"name\":\"startSpeedup\",\"callbacks\":{\"onSuccess\":\"ok\",\"onFailure\":\"failed\"}}");
        assertEquals("failed", lastCallback());
    }

    @Test
    public void onX86SpeedupIsNotOffered() throws Exception {
        // With only an x86_64 ABI, speed-up is switched off everywhere: its switch reads false,
        // the speed stays at 1 and setSpeedupRate fails.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        start();
        assertEquals(1f, SpeedEngine.getSpeed(), 0f);
        assertFalse(bridge("{\"name\":\"getGameToolSwitch\"}").getBoolean("SpeedupSwitch"));
        assertFalse(((JSONObject) TheeOperate.invoke("getSpeedupState", game.get(), null)).getBoolean("speedup_enabled"));
        bridge("{\"name\":\"setSpeedupRate\",\"args\":{\"rate\":3},\"callbacks\":{\"onSuccess\":\"ok\",\"onFailure\":\"failed\"}}");
        assertEquals("failed", lastCallback());
    }

    /**
     * Runs the bridge's requests against a started SDK with every tool switched on: speed-up rates
     * and modes, the floater, the engine and emulator checks, and app-scheme lookups.
     */
    @Test
    public void bridgeAnswersQueriesAndDrivesSpeedupAndFloater() throws Exception {
        start();
        JSONObject switches = bridge("{\"name\":\"getGameToolSwitch\"}");
        assertTrue(switches.getBoolean("SpeedupSwitch") && switches.getBoolean("ClickerSwitch") && switches.getBoolean("FloatSwitch"));
        assertEquals(5.0, bridge("{\"name\":\"getSpeedupRate\"}").getDouble("MaxSpeedup"), 0);
        assertTrue(bridge("{\"name\":\"isSpeedupRunning\"}").getBoolean("isSpeedupRunning"));

        String callbacks = ",\"callbacks\":{\"onSuccess\":\"ok\",\"onFailure\":\"failed\"}}";
        // Rate 3 is within the maximum of 5, so it succeeds and the engine runs at 3. Rate 9
        // exceeds 5, so it fails and the rate stays at 3.
        bridge("{\"name\":\"setSpeedupRate\",\"args\":{\"rate\":3}" + callbacks);
        assertEquals("ok", lastCallback());
        assertEquals(3f, SpeedEngine.getSpeed(), 0f);
        bridge("{\"name\":\"setSpeedupRate\",\"args\":{\"rate\":9}" + callbacks);
        assertEquals("failed", lastCallback());
        assertEquals(3.0, bridge("{\"name\":\"getSpeedupRate\"}").getDouble("SpeedupRate"), 0);
        bridge("{\"name\":\"enterSpeedupMinimalMode\"" + callbacks);
        assertTrue(bridge("{\"name\":\"isSpeedupMinimalMode\"}").getBoolean("isSpeedupMinimalMode"));
        bridge("{\"name\":\"exitSpeedupMinimalMode\"" + callbacks);
        assertFalse(bridge("{\"name\":\"isSpeedupMinimalMode\"}").getBoolean("isSpeedupMinimalMode"));
        // Stopping puts the engine back to 1. Starting again at 0.5 succeeds, so rates below 1 are
        // accepted.
        bridge("{\"name\":\"stopSpeedup\"" + callbacks);
        assertFalse(bridge("{\"name\":\"isSpeedupRunning\"}").getBoolean("isSpeedupRunning"));
        assertEquals(1f, SpeedEngine.getSpeed(), 0f);
        bridge("{\"name\":\"startSpeedup\",\"args\":{\"rate\":0.5}" + callbacks);
        assertEquals("ok", lastCallback());
        assertEquals(0.5f, SpeedEngine.getSpeed(), 0f);

        assertTrue(bridge("{\"name\":\"hasAlertPermission\"}").getBoolean("result"));
        assertTrue(bridge("{\"name\":\"isFloatWindowEnable\"}").getBoolean("result"));
        assertTrue(bridge("{\"name\":\"isFloatWindowRunning\"}").getBoolean("result"));
        bridge("{\"name\":\"stopFloatWindow\"}");
        assertFalse(bridge("{\"name\":\"isFloatWindowRunning\"}").getBoolean("result"));
        bridge("{\"name\":\"startFloatWindow\"}");
        assertTrue(bridge("{\"name\":\"isFloatWindowRunning\"}").getBoolean("result"));
        // Clicking the floater opens the tool page, whose URL is the server's /files/tool.html
        // passed as HtmlFragment.EXTRA_URL.
        GameTool.getInstance().getFloater().view.performClick();
        Intent page = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("http://127.0.0.1:" + server.port() + "/files/tool.html", page.getStringExtra(HtmlFragment.EXTRA_URL));

        assertEquals("UNITY", bridge("{\"name\":\"getGameEngine\"}").getString("result"));
        // The hardware name "ranchu" makes isEmulator answer true, under both the camelCase and
        // the snake_case key.
        ShadowBuild.setHardware("ranchu");
        JSONObject emulator = bridge("{\"name\":\"isEmulator\"}");
        assertTrue(emulator.getBoolean("isEmulator") && emulator.getBoolean("is_emulator"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        // The scheme counts as supported only once an app resolves a VIEW intent for
        // "<scheme>://". The unregistered scheme answers false.
        shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")), app);
        assertTrue(bridge("{\"name\":\"isSchemeSupported\",\"args\":{\"scheme\":\"weixin\"}}").getBoolean("supported"));
        assertFalse(bridge("{\"name\":\"isSchemeSupported\",\"args\":{\"scheme\":\"nosuchapp\"}}").getBoolean("supported"));
        // An unknown method and a body that is not JSON both answer an empty object.
        assertEquals(0, bridge("{\"name\":\"noSuchMethod\"}").length());
        assertEquals(0, bridge("not json").length());
    }

    @Test
    public void openFullScreenHtmlShowsThePageWithTheBridge() {
        start();
        String url = "http://127.0.0.1:" + server.port() + "/files/page.html";
        // openFullScreenHtml starts OperateActivity. Building that activity from the same intent
        // loads the URL in a WebView, the first child of the content view, with the
        // gameToolNativeApi JavaScript interface added.
        OperateShadow.openFullScreenHtml(game.get(), url);
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("gameToolNativeApi"));
    }
}
