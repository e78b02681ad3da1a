/*
 * Tests, under Robolectric, how TheeOperate.start drives the trial-play intercept against a local
 * StubServer. Each test sets the JSON that the play-end popup endpoint returns, starts the SDK,
 * waits for the dialog that answer leads to, and then checks the requests and reported events. The
 * server handler reads the popup field on each request, so a test can change the answer between
 * calls, as on refocus or a later poll. Setup clears the shared provider config and grants overlay
 * permission. Teardown destroys the SDK before the activity and removes the handler, so nothing
 * carries into the next test.
 */
package com.mivaria.operate.impl.intercept;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static com.mivaria.operate.TestSupport.await;
import static com.mivaria.operate.TestSupport.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial-play intercept as the SDK's start joins it: adult status, play-end popup, the
 * benefits and buy dialogs, now or on the time machine, and their reports at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialPlayInterceptTest {

    /**
     * Serves as both the handler key in StubServer.APIS and the request path suffix after "/api/".
     */
    private static final String POPUP = "probationAccount-playEndPopup";

    private StubServer server;
    private ActivityController<Activity> game;
    /**
     * A copy-on-write list, so the SDK callback can append to it from whatever thread it uses
     * while the test reads it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /** The play-end popup's "result" answered next. */
    private volatile String popup;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // The response is built when the request arrives, so assigning popup changes every later
        // answer without registering the handler again.
        StubServer.APIS.put(POPUP, req -> "{\"code\":0,\"result\":" + popup + "}");
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the provider's conf keeps a config left by an earlier test out of this one.
        GameTool.getInstance().provider.conf = null;
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // The SDK is torn down while the activity still exists; after that the activity runs
        // through its own lifecycle end.
        TheeOperate.destroy(game.get());
        StubServer.APIS.remove(POPUP);
        game.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), results::add);
        // Returns only after the popup endpoint has been called at least once, so tests can count
        // its requests from there.
        await(() -> !server.requests("/api/" + POPUP).isEmpty());
    }

    /**
     * Time left is sdk_play_end_time minus time: 100 - 90 leaves 10 s, which shows a dialog at
     * once, while 100 - 89 leaves 11 s, which waits. btnEnter is spliced in as raw JSON, not as a
     * quoted string.
     */
    private static String popup(String type, long time, String btnEnter) {
        return "{\"type\":\"" + type + "\",\"time\":" + time + ",\"sdk_play_end_time\":100,\"nick\":\"n\","
                + "\"server_name\":\"s1\",\"account_money\":\"5\",\"recharged_money\":\"30\",\"buy_account_money\":\"120\","
                + "\"need_buy_account_money\":\"90\",\"toast\":\"play on\",\"btn_enter\":" + btnEnter + "}";
    }

    /**
     * Registers the store package with the given versionCode, which the buy button compares
     * against min_box_version in action_args.
     */
    private static void installStoreApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ssbq.vending";
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
        // Idling the main looper runs the work the click posted, so the assertions that follow see
        // its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typeOneWithTenSecondsLeftShowsBenefits_itsButtonOpensThePage_emptyTypeDismissesOnRefocus() {
        popup = popup("1", 90, "{\"action_type\":\"h5\",\"action_args\":{\"url\":\"http://127.0.0.1/page\"}}");
        start();
        await(() -> ShadowDialog.getLatestDialog() instanceof BenefitsDialog);
        BenefitsDialog dialog = (BenefitsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, server.requests("/api/oauth-isAdult").size());
        // The adult status fetched first is sent along in the form body of the popup request.
        assertTrue(server.requests("/api/" + POPUP).get(0).body().contains("isAdult=1"));
        await(() -> reported(server, "floating_layer_exposure", "current_page=试玩结束福利弹窗"));

        click(dialog, "thee_ope_impl_trial_play_edn_intercept_tv_btn");
        // getNextStartedActivity takes the intent the button started, which carries the h5 url
        // from action_args.
        Intent page = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/page", page.getStringExtra(HtmlFragment.EXTRA_URL));
        await(() -> reported(server, "floating_layer_click", "element_name=领取福利"));

        // Back from the page, the server says there is nothing to intercept any more.
        popup = "{\"type\":\"\"}";
        // Losing and then regaining focus mimics a return from the page and makes the dialog fetch
        // the popup again; an empty type then closes it.
        dialog.onWindowFocusChanged(false);
        dialog.onWindowFocusChanged(true);
        await(() -> !dialog.isShowing());
    }

    @Test
    public void typeTwoWithMoreThanTenSecondsLeftWaitsOnTheTimeMachine() {
        popup = popup("2", 89, "{\"action_type\":\"box\"}");
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // With 11 s left, nothing is shown right after start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, server.requests("/api/" + POPUP).size());

        // 11 s left: the observer asks again once one second has passed.
        popup = popup("2", 90, "{\"action_type\":\"box\"}");
        // The clock moves a second at a time: the first answer may still be on its way.
        await(() -> {
            // Moves the clock one second per round until the observer's second fetch has turned
            // into a BuyDialog.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return ShadowDialog.getLatestDialog() instanceof BuyDialog;
        });
        // Exactly two fetches: the first at start and one more from the time observer.
        assertEquals(2, server.requests("/api/" + POPUP).size());
        await(() -> reported(server, "floating_layer_exposure", "current_page=购买小号弹窗"));
    }

    @Test
    public void buyRunsTheActionOrUpgradesATooOldStoreApp() throws Exception {
        // The installed version 100 is below the min_box_version of 200 in the answer below.
        installStoreApp(100);
        popup = popup("2", 95, "{\"action_type\":\"box\",\"action_args\":{\"min_box_version\":200}}");
        start();
        await(() -> ShadowDialog.getLatestDialog() instanceof BuyDialog);
        BuyDialog dialog = (BuyDialog) ShadowDialog.getLatestDialog();

        click(dialog, "thee_ope_impl_trial_play_tv_btn");
        // Because the store app is too old, the click shows an upgrade prompt instead of running
        // the action.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromptDialog);
        await(() -> reported(server, "floating_layer_click", "element_name=购买小号"));

        installStoreApp(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(dialog, "thee_ope_impl_trial_play_tv_btn");
        // Once version 200 is installed, the same button starts the store's ROUTE action and
        // passes action_args through unchanged.
        Intent route = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("com.ssbq.vending.action.ROUTE", route.getAction());
        assertEquals(200, new JSONObject(route.getStringExtra("action_args")).optInt("min_box_version"));
    }
}
