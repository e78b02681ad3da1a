/*
 * Drives the clicker through the JS bridge of a started SDK. Schemes are saved, listed and deleted
 * on StubServer, and tap and record schemes are edited, previewed and replayed into the game's
 * view. Each test's fixture starts the SDK over a plain View that records every touch, marking the
 * simulated ones. Bridge requests always name the callbacks "ok" and "failed". Answers that arrive
 * later are awaited on the shared results list, and looper time is advanced with idle() so timed
 * replays run. The last tests check spot parsing, per-scheme spot_ext and the failure paths
 * directly.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

import static com.mivaria.operate.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clicker through the JS bridge of a started SDK: schemes against the server stand-in, tap
 * mode, record mode and screen capture; then the spot formats and the save failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickerTest {

    /**
     * Holds the screenshot file so that each capture test writes into a fresh folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private ActivityController<Activity> game;
    private IOperateNative bridge;
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * Touches that reached the game's view, in window coordinates: {action, x, y, simulated}.
     */
    private final List<float[]> touches = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // SchemeManage keeps the API URLs of the first start in this process, so the stand-in
        // takes that port once there was a start.
        server = StubServer.start(DLLImplApk.singleton().getProvider() == null ? 0
                : URI.create(SchemeManage.saveApiUrl).getPort());
        ShadowSettings.setCanDrawOverlays(true);
        GameTool.getInstance().provider.conf = null;
        game = Robolectric.buildActivity(Activity.class).setup();
        // The game's only content is this View. It consumes every touch and records it in window
        // coordinates, flagged 1 when its meta state equals SimulateEvent.simulatedMetaState.
        View gameView = new View(game.get());
        gameView.setOnTouchListener((v, e) -> {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            touches.add(new float[]{e.getActionMasked(), e.getX() + location[0], e.getY() + location[1],
                    e.getMetaState() == SimulateEvent.simulatedMetaState ? 1 : 0});
            return true;
        });
        game.get().setContentView(gameView);
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), results::add);
        await(() -> !results.isEmpty());
        // The bridge is created once the start has answered. results is cleared so that indexes
        // count only callbacks from the test itself.
        bridge = (IOperateNative) TheeOperate.invoke("newImplNative", game.get(), results::add);
        results.clear();
    }

    @After
    public void tearDown() {
        TheeOperate.destroy(game.get());
        // Closes any capture dialog a test left open, after the SDK has been destroyed.
        clicker().exitCapture();
        game.pause().stop().destroy();
        server.stop();
    }

    private static ClickerController clicker() {
        return GameTool.getInstance().getClicker();
    }

    /**
     * Returns the bridge's synchronous answer. Any callback lands in results instead.
     */
    private JSONObject bridge(String name, String args) throws Exception {
        return new JSONObject(bridge.invoke("{\"name\":\"" + name + "\",\"args\":" + args
                + ",\"callbacks\":{\"onSuccess\":\"ok\",\"onFailure\":\"failed\"}}"));
    }

    /**
     * Sends a request whose answer comes through a callback and returns that callback.
     */
    private JSONObject call(String name, String args) throws Exception {
        // Returns the first callback that arrives after the request, not the newest one, so a
        // later callback cannot replace it.
        int before = results.size();
        bridge(name, args);
        await(() -> results.size() > before);
        return (JSONObject) results.get(before);
    }

    /**
     * The first element of the callback's args array, which the tests parse as JSON.
     */
    private static String arg(JSONObject callback) {
        return callback.optJSONArray("args").optString(0);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, which is how the
     * tests let timed taps and replays happen.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A real touch on the game's window, as the system delivers it.
     */
    private void touch(int action, float x, float y) {
        // Dispatches through the decor view, so views the clicker has added above the game get the
        // touch before the game's View does.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.get().getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /**
     * Counts simulated touches with this action within one pixel of (x, y). The tolerance covers
     * the float coordinates after window offsets are added.
     */
    private long simulated(int action, float x, float y) {
        return touches.stream().filter(t -> t[3] == 1 && t[0] == action
                && Math.abs(t[1] - x) < 1 && Math.abs(t[2] - y) < 1).count();
    }

    /**
     * Finds a scheme by id in the config's schemes array; returns null when there is no match or
     * no array.
     */
    private JSONObject scheme(JSONObject config, int id) {
        JSONArray schemes = config.optJSONArray("schemes");
        for (int i = 0; schemes != null && i < schemes.length(); i++) {
            if (schemes.optJSONObject(i).optInt("id") == id) {
                return schemes.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Covers the scheme lifecycle on the server: create, read through getClickerConfig, update
     * through the loaded scheme, the global config round trip, and delete.
     */
    @Test
    public void schemesAreKeptByTheServerAndAnsweredThroughCallbacks() throws Exception {
        JSONObject config = new JSONObject(arg(call("getClickerConfig", "{}")));
        // The default global config keeps spot_kept at 100.
        assertEquals(100, config.getInt("spot_kept"));

        JSONObject saved = call("saveScheme", "{\"type\":1,\"display_name\":\"tap\",\"spots\":[{\"x\":60,\"y\":200}]}");
        assertEquals("ok", saved.getString("methodName"));
        int id = new JSONObject(arg(saved)).getInt("id");
        assertTrue(id > 0);
        assertEquals("tap", scheme(new JSONObject(arg(call("getClickerConfig", "{}"))), id).getString("display_name"));

        // Taken from the list, the scheme keeps its id, so saving it again updates it.
        bridge("enterClickExecute", "{\"schemeId\":" + id + "}");
        // Gives the selected scheme time to load before saveScheme sends only a new display_name.
        // The update keeps the saved spot at x = 60.
        idle(500);
        call("saveScheme", "{\"display_name\":\"tap 2\"}");
        JSONObject updated = scheme(new JSONObject(arg(call("getClickerConfig", "{}"))), id);
        assertEquals("tap 2", updated.getString("display_name"));
        assertEquals(60, updated.getJSONArray("spots").getJSONObject(0).getInt("x"));

        // spot_ext is sent as a JSON string inside the args. The new spot_kept of 250 reaches both
        // the controller's config and the server's answer.
        assertEquals("ok", call("saveGlobalConfig", "{\"spot_kept\":250,\"spot_ext\":\"{\\\"spot_radius\\\":20}\",\"pretend_mode\":1}").getString("methodName"));
        assertEquals(250, clicker().clickerConfig().spotKept);
        assertEquals(250, new JSONObject(arg(call("getClickerConfig", "{}"))).getInt("spot_kept"));
        // Restores the defaults, so tests that run later see spot_kept 100 and pretend_mode 0.
        call("saveGlobalConfig", "{\"spot_kept\":100,\"spot_ext\":\"{}\",\"pretend_mode\":0}");

        assertEquals("ok", call("deleteScheme", "{\"schemeId\":" + id + "}").getString("methodName"));
        assertEquals(null, scheme(new JSONObject(arg(call("getClickerConfig", "{}"))), id));
    }

    /**
     * A tap scheme is built in edit mode, previewed, run once and then run in a loop.
     */
    @Test
    public void tapSchemeIsEditedPreviewedAndTappedIntoTheGame() throws Exception {
        bridge("enterClickEdit", "{}");
        idle(20);
        // In edit mode the touch is taken by the clicker and never reaches the game, and it
        // becomes the scheme's one spot.
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        touch(MotionEvent.ACTION_UP, 60, 200);
        assertTrue(touches.isEmpty());
        assertTrue(bridge("isModifyClicker", "{}").getBoolean("result"));
        assertEquals(1, bridge("getClickerScheme", "{}").getJSONObject("result").getJSONArray("spots").length());

        bridge("enterPreview", "{}");
        assertEquals(1, clicker().layer.getChildCount());

        // Right after enterClickExecute the run is pending (isBeforeExecuting). Within 500 ms it
        // taps once (one down, one up at 60,200) and stops.
        bridge("enterClickExecute", "{\"edit\":true}");
        assertTrue(bridge("isBeforeExecuting", "{}").getBoolean("result"));
        idle(500);
        assertFalse(bridge("isExecuting", "{}").getBoolean("result"));
        assertEquals(1, simulated(MotionEvent.ACTION_DOWN, 60, 200));
        assertEquals(1, simulated(MotionEvent.ACTION_UP, 60, 200));

        // Saved for execution, looping: runs until paused, then reports.
        call("saveScheme", "{\"display_name\":\"loop\",\"time_strategy\":2,\"exec\":true}");
        bridge("enterClickExecute", "{\"edit\":true}");
        idle(1000);
        assertTrue(bridge("isExecuting", "{}").getBoolean("result"));
        assertTrue(simulated(MotionEvent.ACTION_DOWN, 60, 200) >= 4);
        bridge("pauseClicker", "{}");
        assertFalse(bridge("isExecuting", "{}").getBoolean("result"));
        await(() -> server.requests("/api/event").stream().anyMatch(r -> r.query().contains("event=linker_finish_report")));
        long taps = touches.size();
        idle(1000);
        assertEquals(taps, touches.size());

        // exitClicker with exit=true drops the current scheme, so getClickerScheme answers without
        // a result.
        bridge("exitClicker", "{\"exit\":true}");
        assertFalse(bridge("isBeforeExecuting", "{}").getBoolean("result"));
        assertEquals(null, bridge("getClickerScheme", "{}").opt("result"));
    }

    /**
     * Replays a saved record scheme, then records a new scheme from real touches, replays it, and
     * saves it by dragging the control onto the close area.
     */
    @Test
    public void recordSchemesReplayIntoTheGameAndTouchesAreRecordedOnTheLayer() throws Exception {
        // A saved record scheme (spots go deflated), executed from the list: the panel's start replays it.
        int id = executeFromList("{\"type\":2,\"display_name\":\"rec\",\"spots\":["
                + "{\"sample_at\":1000,\"action\":0,\"x\":80,\"y\":220},{\"sample_at\":1040,\"action\":2,\"x\":90,\"y\":230},"
                + "{\"sample_at\":1080,\"action\":1,\"x\":90,\"y\":230}]}");
        assertTrue(bridge("isBeforeExecuting", "{}").getBoolean("result"));
        // Starting from the panel replays each recorded event once: a down at (80,220), then a
        // move and an up at (90,230).
        tapPanel(clicker().receiver.control);
        idle(500);
        assertEquals(1, simulated(MotionEvent.ACTION_DOWN, 80, 220));
        assertEquals(1, simulated(MotionEvent.ACTION_MOVE, 90, 230));
        assertEquals(1, simulated(MotionEvent.ACTION_UP, 90, 230));
        assertTrue(FloatingControlRecord.isExecuteReady());
        // The panel shows "once: <time>"; the scheme keeps the bare time.
        assertEquals("00:00:00", bridge("getClickerScheme", "{}").getJSONObject("result")
                .getJSONObject("spot_ext").getString("single_duration"));
        // The execution report for this scheme id reaches tool-clickerExecReport.
        await(() -> server.requests("/api/tool-clickerExecReport").stream().anyMatch(r -> r.body().contains("id=" + id)));

        bridge("enterRecordEdit", "{}");
        idle(100);
        FloatingControlRecord control = clicker().receiver.control;
        // The guide shows first; two taps lead to the floating record control.
        assertTrue(control.guideView.isAttachedToWindow());
        // Two taps on the guide are needed before the floating record view appears.
        control.guideView.performClick();
        control.guideView.performClick();
        idle(1);
        assertTrue(control.recordView.isAttachedToWindow());

        // Starts recording. After 1000 ms a real down/up reaches the game as two plain touches,
        // and after another 1000 ms a second tap stops the recording, so recordStatus reads 2.
        tapPanel(control);
        touches.clear();
        idle(1000);
        touch(MotionEvent.ACTION_DOWN, 40, 150);
        touch(MotionEvent.ACTION_UP, 40, 150);
        assertEquals(2, touches.size());
        idle(1000);
        tapPanel(control);
        assertEquals(2, new JSONObject(bridge("clickerStatus", "{}").getString("result")).getInt("recordStatus"));
        assertTrue(bridge("isModifyClicker", "{}").getBoolean("result"));

        // Replayed a while later, and taken to execute for edit, the scheme keeps the recording's length.
        idle(4000);
        // The replay feeds back the two recorded touches. Taking the scheme to execute for editing
        // yields single_duration 00:00:02, since about 1000 + 1000 ms passed between start and
        // stop.
        tapPanel(control);
        idle(500);
        assertEquals(1, simulated(MotionEvent.ACTION_DOWN, 40, 150));
        assertEquals(1, simulated(MotionEvent.ACTION_UP, 40, 150));
        bridge("enterRecordExecute", "{\"edit\":true}");
        idle(1);
        assertEquals("00:00:02", bridge("getClickerScheme", "{}").getJSONObject("result")
                .getJSONObject("spot_ext").getString("single_duration"));

        // Dragged onto the close area unsaved, the panel asks first; saving keeps it and closes.
        int[] from = new int[2];
        int[] to = new int[2];
        control.recordView.getLocationOnScreen(from);
        control.closeView.getLocationOnScreen(to);
        long now = SystemClock.uptimeMillis();
        // The drag starts at (0,0) on the control layout and moves by the on-screen offset between
        // the record view and the close view, which ends it on the close area.
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to[0] - from[0], to[1] - from[1], 0));
        idle(1);
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to[0] - from[0], to[1] - from[1], 0));
        // The positive button saves the unsaved recording. The scheme is cleared and the control
        // hidden once the save completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> clicker().getRecorder().getScheme() == null && !clicker().isRecordControlShown());
        // Index 1: executeFromList made the first save request, so this is the one from the close
        // dialog. It carries type=2 and the 00:00:02 duration.
        String saved = URLDecoder.decode(server.requests("/api/tool-clickerSave").get(1).body(), StandardCharsets.UTF_8);
        assertTrue(saved.contains("type=2") && saved.contains("\"single_duration\":\"00:00:02\""));
    }

    /**
     * time_strategy 3 with time_delay 0:0:3 shows a 00:00:03 countdown. The run is still executing
     * at 2900 ms, has stopped by 3100 ms, and the record view returns while the countdown hides.
     */
    @Test
    public void timedRecordRunCountsDownOnItsControlUntilItsLimit() throws Exception {
        executeFromList("{\"type\":2,\"display_name\":\"timed\",\"time_strategy\":3,"
                + "\"time_delay\":\"0:0:3\",\"spots\":[{\"sample_at\":1000,\"action\":0,\"x\":80,\"y\":220},"
                + "{\"sample_at\":1040,\"action\":1,\"x\":80,\"y\":220}]}");
        FloatingControlRecord control = clicker().receiver.control;
        tapPanel(control);
        assertEquals("倒计时 00:00:03", control.countdownText.getText().toString());
        idle(2900);
        assertTrue(bridge("isExecuting", "{}").getBoolean("result"));
        idle(200);
        assertFalse(bridge("isExecuting", "{}").getBoolean("result"));
        assertTrue(FloatingControlRecord.isExecuteReady());
        assertEquals(View.VISIBLE, control.recordView.getVisibility());
        assertEquals(View.GONE, control.countdownText.getVisibility());
    }

    /** Saves a record scheme and takes it from the list to execute; returns its id. */
    private int executeFromList(String scheme) throws Exception {
        // Fetching the config before enterRecordExecute lets the clicker find the new id in its
        // list of schemes.
        int id = new JSONObject(arg(call("saveScheme", scheme))).getInt("id");
        call("getClickerConfig", "{}");
        bridge("enterRecordExecute", "{\"schemeId\":" + id + "}");
        idle(1);
        return id;
    }

    /**
     * Taps the centre of the start area in screen coordinates, sending the press and release 10 ms
     * apart through the control layout so the layout handles them as one tap.
     */
    private void tapPanel(FloatingControlRecord control) {
        int[] location = new int[2];
        control.startLayout.getLocationOnScreen(location);
        float x = location[0] + control.startLayout.getWidth() / 2f;
        float y = location[1] + control.startLayout.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(1);
    }

    /**
     * Runs a capture into a temporary path: the guide, then the control button that writes the
     * file and answers "ok" with the path. The close button answers "failed", and exitCapture
     * shuts a second capture's dialog.
     */
    @Test
    public void screenCaptureWritesTheGameWindowAndAnswersThePage() throws Exception {
        File file = new File(folder.getRoot(), "shots/capture.png");
        bridge("screenCapture", "{\"pathName\":\"" + file.getPath() + "\"}");
        idle(1);
        ScreenshotControlDialog dialog = (ScreenshotControlDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // First capture: the guide, then the control.
        dialog.findViewById(Res.id("thee_capture_btn_guide_start")).performClick();
        dialog.findViewById(Res.id("thee_capture_btn_control")).performClick();
        JSONObject success = (JSONObject) results.get(results.size() - 1);
        assertEquals("ok", success.getString("methodName"));
        assertEquals(file.getPath(), arg(success));
        assertTrue(file.length() > 0);
        // The capture path is also stored on the current scheme, under "capture".
        assertEquals(file.getPath(), bridge("getClickerScheme", "{}").getString("capture"));

        dialog.findViewById(Res.id("thee_capture_btn_control_close")).performClick();
        assertEquals("failed", ((JSONObject) results.get(results.size() - 1)).getString("methodName"));
        assertFalse(dialog.isShowing());

        bridge("screenCapture", "{\"pathName\":\"" + file.getPath() + "\"}");
        idle(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        bridge("exitCapture", "{}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Checks that click spots parse from plain JSON, with string numbers and fractional x kept.
     * Record spots parse from deflated Base64 into TouchEvents.
     */
    @Test
    public void spotsParseInBothFormatsAndSurviveTheDeflatedRoundTrip() throws Exception {
        Scheme click = new Scheme();
        click.parse(new JSONObject("{\"id\":\"3\",\"type\":\"1\",\"spots\":[{\"x\":10.5,\"y\":20,\"action\":0}]}"));
        assertTrue(click.awaitLoaded());
        assertEquals(10.5f, click.touchEvents.get(0).x, 0f);

        String events = "[{\"sample_at\":1000,\"action\":0,\"x\":12.7,\"y\":40},{\"sample_at\":1050,\"action\":1,\"x\":12.7,\"y\":40},"
                + "{\"sample_at\":1100,\"action\":9,\"x\":0,\"y\":0}]";
        Scheme record = new Scheme();
        // Record spots arrive deflated. Coordinates come out truncated (12.7 becomes 12), and the
        // event with action 9 is kept as a frame of type 10.
        record.parse(new JSONObject().put("type", "2").put("spots", SchemeManage.encodeSpots(events)));
        assertTrue(record.awaitLoaded());
        assertEquals(3, record.touchEvents.size());
        TouchEvent up = record.touchEvents.get(1);
        assertEquals(1050, up.timestamp);
        assertEquals(MotionEvent.ACTION_UP, up.action);
        assertEquals(12f, up.x, 0f);
        // The frame (type 10) stays a frame.
        assertEquals(10, record.touchEvents.get(2).type);
        // Serialising the events and deflating them again gives [timestamp, action, x, y] arrays.
        // So a round trip keeps the integer values, here [1050,1,12,40] for the release.
        assertEquals("[[1000,0,12,40],[1050,1,12,40],[1100,9,0,0]]",
                SchemeManage.inflateBase64(SchemeManage.encodeSpots(String.valueOf(record.touchEvents))));

        // Deflated spots cut short parse to none.
        byte[] deflated = Base64.decode(SchemeManage.encodeSpots(events), Base64.DEFAULT);
        Scheme cut = new Scheme();
        cut.parse(new JSONObject().put("type", "2").put("spots",
                Base64.encodeToString(Arrays.copyOf(deflated, deflated.length / 2), Base64.DEFAULT)));
        assertTrue(cut.awaitLoaded());
        assertTrue(cut.touchEvents.isEmpty());
    }

    /**
     * Each parsed scheme holds its own spot_ext, and the global config's spot_ext is left without
     * single_duration. A display_name with quotes and a backslash survives toString and a JSON
     * re-parse.
     */
    @Test
    public void eachSchemeKeepsItsOwnSpotExtAndItsTextReadsBack() throws Exception {
        Scheme first = new Scheme();
        first.parse(new JSONObject("{\"type\":\"2\",\"display_name\":\"say \\\"hi\\\" \\\\o/\","
                + "\"spot_ext\":{\"single_duration\":\"00:00:05\"}}"));
        Scheme second = new Scheme();
        second.parse(new JSONObject("{\"type\":\"2\",\"spot_ext\":{\"single_duration\":\"00:00:09\"}}"));
        assertEquals("00:00:05", first.spotExt.getString("single_duration"));
        assertFalse(clicker().clickerConfig().spotExt.has("single_duration"));
        assertEquals("say \"hi\" \\o/", new JSONObject(first.toString()).getString("display_name"));
    }

    @Test
    public void aDeleteThatCannotReachTheServerAnswersOnFailure() throws Exception {
        // With the server stopped, the delete fails with onFailure. finally restarts it on the
        // same port, which the setUp comment explains.
        int port = server.port();
        server.stop();
        try {
            assertEquals("failed", call("deleteScheme", "{\"schemeId\":1}").getString("methodName"));
        } finally {
            server = StubServer.start(port);
        }
    }

    /**
     * time_strategy 1 replays spots 2 s apart. Pausing after 500 ms still keeps single_duration at
     * the bare 00:00:00.
     */
    @Test
    public void aReplayPausedOnItsControlKeepsTheBareTimeAndTheControlFollowsTheGamesSize() throws Exception {
        executeFromList("{\"type\":2,\"display_name\":\"long\",\"time_strategy\":1,\"spots\":[{\"sample_at\":1000,\"action\":0,\"x\":80,\"y\":220},"
                + "{\"sample_at\":3000,\"action\":1,\"x\":80,\"y\":220}]}");
        FloatingControlRecord control = clicker().receiver.control;
        tapPanel(control);
        idle(500);
        tapPanel(control);
        assertEquals("00:00:00", bridge("getClickerScheme", "{}").getJSONObject("result")
                .getJSONObject("spot_ext").getString("single_duration"));

        // The game's content shrinks (a split screen): the control moves back inside it.
        int width = control.recordView.getWidth() + 10;
        View content = game.get().findViewById(android.R.id.content);
        content.layout(0, 0, width, content.getHeight());
        assertTrue(FloatingControlRecord.floatingParams.x <= 10);
    }

    @Test
    public void aRunWhoseSchemeIsDeletedEndsOnItsControl() throws Exception {
        // repeat -1 keeps the replay running. Deleting its scheme and pausing must still show the
        // record view again.
        int id = executeFromList("{\"type\":2,\"display_name\":\"loop\",\"repeat\":-1,\"spots\":["
                + "{\"sample_at\":1000,\"action\":0,\"x\":80,\"y\":220},{\"sample_at\":1040,\"action\":1,\"x\":80,\"y\":220}]}");
        tapPanel(clicker().receiver.control);
        idle(100);
        call("deleteScheme", "{\"schemeId\":" + id + "}");
        bridge("pauseClicker", "{}");
        assertEquals(View.VISIBLE, clicker().receiver.control.recordView.getVisibility());
    }

    @Test
    public void aRecordingBegunMidGestureReplaysOnTheFreeDrawLayer() throws Exception {
        // Started with a finger already down, a recording begins with a move.
        clicker().clickerConfig().pretendMode = 1;
        call("saveScheme", "{\"type\":2,\"display_name\":\"mid\",\"exec\":true,\"spots\":["
                + "{\"sample_at\":1000,\"action\":2,\"x\":80,\"y\":220},{\"sample_at\":1040,\"action\":1,\"x\":90,\"y\":230}]}");
        bridge("enterRecordExecute", "{\"edit\":true}");
        idle(1);
        tapPanel(clicker().receiver.control);
        idle(500);
        // Its release has no press to number: no point is drawn, and the run ends ready.
        assertEquals(0, clicker().receiver.layout.getChildCount());
        assertTrue(FloatingControlRecord.isExecuteReady());
    }

    @Test
    public void aRefusedSaveAnswersOnFailureAndKeepsTheEdit() throws Exception {
        bridge("enterClickEdit", "{}");
        idle(20);
        // One touch in edit mode gives the scheme a spot. The empty display_name then makes the
        // save fail with code 1.
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        JSONObject failed = call("saveScheme", "{\"display_name\":\"\"}");
        assertEquals("failed", failed.getString("methodName"));
        assertEquals(1, new JSONObject(arg(failed)).getInt("code"));
        // The failed save leaves the edit in place: the scheme still counts as modified and can
        // still be read back.
        assertFalse(SaveSchemeProvider.saveSucceeded);
        assertTrue(bridge("isModifyClicker", "{}").getBoolean("result"));
        assertNotNull(bridge("getClickerScheme", "{}").optJSONObject("result"));
    }
}
