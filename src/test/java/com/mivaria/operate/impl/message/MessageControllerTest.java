/*
 * Tests, under Robolectric, how the SDK's start drives MessageController's popup messages, using a
 * list the StubServer serves. Each test sets the list, starts the SDK, and reads the private
 * controller by reflection once every pending message has its observer. It then moves the main
 * looper clock in whole seconds to fire popup timers, clicks views it finds across all windows,
 * and checks consumedCount, the pages opened and the events reported. The list field is read when
 * each request arrives, and the request count taken before start lets one test call start more
 * than once.
 */
package com.mivaria.operate.impl.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.mivaria.operate.TestSupport;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptController;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivaria.operate.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * The popup messages as the SDK's start joins them: each kind from the served list, the order
 * rule, and the account-change rule, with their reports at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageControllerTest {

    /**
     * Serves as the handler key, the path suffix after "/api/" and the name of the served data
     * file.
     */
    private static final String POPUPS = "ad-layerPopup";

    private StubServer server;
    private ActivityController<Activity> game;
    /** The popup list answered next. */
    private volatile String list;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        StubServer.APIS.put(POPUPS, req -> "{\"code\":0,\"result\":{\"list\":" + list + "}}");
        ShadowSettings.setCanDrawOverlays(true);
        GameTool.getInstance().provider.conf = null;
        // A logged-in user with a token; some messages need the uid, and the recall banner request
        // carries the token.
        TheeOperate.setUser(new JSONObject("{\"uid\":\"u1\",\"account\":\"a\",\"token\":\"t1\"}"));
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        TheeOperate.destroy(game.get());
        StubServer.APIS.remove(POPUPS);
        game.pause().stop().destroy();
        server.stop();
    }

    /** Starts the SDK with this popup list and waits until its messages are queued. */
    private MessageController start(String popups) throws Exception {
        // {{base}} placeholders in the list become the local server address, so pages opened from
        // it can be stripped back to plain paths.
        list = popups.replace("{{base}}", "http://127.0.0.1:" + server.port());
        // The count taken before start makes the await below wait for a new fetch, even when an
        // earlier start already made some.
        int fetched = server.requests("/api/" + POPUPS).size();
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), r -> { });
        await(() -> server.requests("/api/" + POPUPS).size() > fetched);
        // messageController is a private field of the impl, so it is read by reflection.
        Field field = DLLImplApk.singleton().getImpl().getClass().getDeclaredField("messageController");
        field.setAccessible(true);
        MessageController controller = (MessageController) field.get(DLLImplApk.singleton().getImpl());
        // An observer exists for each pending message only after scheduling is done; a nonempty
        // list also keeps an unfinished start from passing early.
        await(() -> controller.observers.size() == controller.pendingMessages.size() && !controller.observers.isEmpty());
        return controller;
    }

    /** The served list's entries with this id. */
    private static String served(String id) throws Exception {
        // Reads the full list from the data file the server serves for this endpoint and keeps
        // only the entries whose id matches.
        JSONArray all = new JSONObject(Files.readString(StubServer.DATA.resolve(POPUPS + ".json")))
                .getJSONObject("result").getJSONArray("list");
        JSONArray some = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                some.put(all.getJSONObject(i));
            }
        }
        return some.toString();
    }

    private static void seconds(long s) {
        ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS);
    }


    /** The shown view with this id in any window (dialogs and popups alike), or null. */
    private static View view(String id) {
        // Scans the root of every window, so the same lookup finds views in dialogs, popups and
        // the activity alike.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(Res.id(id));
            // A view that is attached but hidden counts as absent, which lets assertNull confirm
            // that a popup has closed.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The shown view showing this text in any window, or null. */
    private static View withText(String text) {
        ArrayList<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Collects matches from every window first, then returns the first one that is shown.
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.stream().filter(View::isShown).findFirst().orElse(null);
    }

    private static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(String id) {
        await(() -> view(id) != null);
        view(id).performClick();
        // Runs the work the click posted before the caller asserts on its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The url of the page the last action opened. */
    private String openedPage() {
        // Takes the next started intent from the queue, so each call sees a different page.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        // Strips the server base, so tests compare paths such as /files/wechat.html.
        return intent.getStringExtra(HtmlFragment.EXTRA_URL).replace("http://127.0.0.1:" + server.port(), "");
    }

    /** Whether the stand-in got the event with these fields (decoded "key=value"). */
    private boolean reported(String event, String... fields) {
        return TestSupport.reported(server, event, fields);
    }

    @Test
    public void multiAppGuideOpensItsDescription() throws Exception {
        MessageController controller = start(served("1"));
        seconds(1);
        await(() -> reported("floating_layer_exposure", "current_page=多应用推荐"));
        String tip = Res.getString(Res.string("thee_ope_impl_multi_app_guide_tip"));
        ((View) withText(tip).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(withText(tip));
        // The guide counts as consumed once its tip closes, even though the description dialog
        // opens after it.
        assertEquals(1, controller.consumedCount);
        click("thee_ope_impl_multi_app_desc_tv_ok");
        assertNull(view("thee_ope_impl_multi_app_desc_tv_ok"));
        await(() -> reported("floating_layer_click", "current_page=多应用推荐", "element_name=多开引导"));
    }

    @Test
    public void maintenanceCardsOfEachTypeRunTheirButtons() throws Exception {
        MessageController controller = start(served("2"));
        // Each row holds a card's action button, the page that button opens, and the close icon of
        // that card.
        String[][] cards = {
                {"thee_ope_impl_maintain_wechat_tv_btn", "/files/wechat.html", "thee_ope_impl_maintain_wechat_iv_close"},
                {"thee_ope_impl_maintain_recycle_account_ll_btn", "/files/recycle.html", "thee_ope_impl_maintain_recycle_iv_close"},
                {"thee_ope_impl_maintain_guide_item_ll_btn", "/files/download11.html", "thee_ope_impl_maintain_guide_iv_close"},
                {"thee_ope_impl_maintain_guide_has_recycle_account_ll_btn", "/files/recycle.html", "thee_ope_impl_maintain_guide_has_recycle_iv_close"},
                {"thee_ope_impl_maintain_privilege_transfer_ll_btn", "/files/transfer.html", "thee_ope_impl_maintain_privilege_iv_close"},
                {"thee_ope_impl_maintain_privilege_has_recycle_transfer_ll_btn", "/files/transfer.html", "thee_ope_impl_maintain_guide_has_recycle_iv_close"}};
        // Two seconds let every queued card's timer fire; the loop then closes the cards one at a
        // time, and each close lets the next card show.
        seconds(2);
        for (int i = 0; i < cards.length; i++) {
            assertEquals(i, controller.consumedCount);
            click(cards[i][0]);
            assertEquals(cards[i][1], openedPage());
            click(cards[i][2]);
        }
        assertEquals(6, controller.consumedCount);
        await(() -> reported("floating_layer_exposure", "current_page=维护弹窗", "element_name=VIP")
                && reported("floating_layer_click", "current_page=维护弹窗", "element_name=游戏互转", "additional_information=有账号")
                && reported("floating_layer_click", "current_page=维护弹窗", "element_name=关闭"));
    }

    /** A card type's missing parts leave their cards empty: the dialog shows and closes. */
    @Test
    public void maintenanceCardWithoutItsPartsStillShows() throws Exception {
        // card_type 5 with no card parts still inflates the privilege layout, so its close icon
        // can be clicked.
        MessageController controller = start("[{\"id\":\"2\",\"popupTime\":1,\"card_type\":\"5\"}]");
        seconds(1);
        click("thee_ope_impl_maintain_privilege_iv_close");
        assertEquals(1, controller.consumedCount);
    }

    /** The carousel's shared button reads as the first card it runs; closed early, it stops polling. */
    @Test
    public void carouselClosedBeforeItsLastCardStopsPolling() throws Exception {
        String cards = "\"gameCard\":[{\"id\":\"11\",\"btn_txt\":\"first\"},{\"id\":\"12\",\"btn_txt\":\"second\"}]";
        // Two messages of types 3 and 4 share one gameCard list; the type 4 button shows the first
        // card's btn_txt.
        MessageController controller = start("[{\"id\":\"2\",\"popupTime\":1,\"card_type\":\"3\"," + cards + "},"
                + "{\"id\":\"2\",\"popupTime\":1,\"card_type\":\"4\"," + cards + "}]");
        seconds(1);
        click("thee_ope_impl_maintain_guide_iv_close");
        assertEquals("first", text("thee_ope_impl_maintain_guide_has_recycle_item_tv_btn"));
        click("thee_ope_impl_maintain_guide_has_recycle_iv_close");
        seconds(1);
        StringBuilder queue = new StringBuilder();
        // Dumps the main looper queue; no scheduled notice.Guide message should remain after both
        // cards are closed.
        Looper.getMainLooper().dump(queue::append, "");
        assertFalse(queue.toString(), queue.toString().contains("notice.Guide"));
        assertEquals(2, controller.consumedCount);
    }

    @Test
    public void recallBannerShowsTheFetchedRebate() throws Exception {
        MessageController controller = start(served("3"));
        seconds(1);
        await(() -> view("thee_ope_impl_recall_ll_container") != null);
        // The recall banner fetch carries the token set in setUp.
        assertTrue(server.requests("/api/recall-banner").get(0).body().contains("token=t1"));
        assertEquals("限时特权", text("thee_ope_impl_recall_tv_title"));
        // The remaining time text comes from the recall-banner response.
        assertEquals("剩余 25:00:00", text("thee_ope_impl_recall_tv_time"));
        click("thee_ope_impl_recall_ll_container");
        assertEquals("/files/recall.html", openedPage());
        assertNull(view("thee_ope_impl_recall_ll_container"));
        assertEquals(1, controller.consumedCount);
        await(() -> reported("floating_layer_exposure", "current_page=大R返利", "additional_information=限时特权", "additional_information_2=待领取")
                && reported("floating_layer_click", "element_name=去领取"));
    }

    @Test
    public void welfareDialogListsItsGiftsAndRunsItsButton() throws Exception {
        MessageController controller = start(served("4"));
        seconds(1);
        // At one second the welfare popup is not visible yet; another 800 ms must pass before its
        // button shows.
        assertNull(view("thee_ope_impl_welfare_tv_btn"));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("回归福利", text("thee_ope_impl_welfare_tv_title"));
        // The two rows are the two gifts in the served entry.
        assertEquals(2, ((ViewGroup) view("thee_ope_impl_welfare_ll_list")).getChildCount());
        click("thee_ope_impl_welfare_tv_btn");
        assertEquals("/files/welfare.html", openedPage());
        assertEquals(1, controller.consumedCount);
        await(() -> reported("floating_layer_exposure", "current_page=福利", "additional_information=回归福利", "additional_information_2=2")
                && reported("floating_layer_click", "current_page=福利", "element_name=一键领取"));
    }

    /** A welfare message whose config does not parse shows nothing and lets the next one show. */
    @Test
    public void welfareWithoutItsListLetsTheNextShow() throws Exception {
        // The welfare entry has no config, so it is skipped, and the id 6 bubble shows after the
        // same delays.
        start("[{\"id\":\"4\",\"popupTime\":1},{\"id\":\"6\",\"popupTime\":1,\"notice\":\"next\"}]");
        seconds(1);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("next", text("thee_ope_impl_transfer_bubble_tv_msg"));
    }

    @Test
    public void trialPlayReminderCountsDownAndClosesItself() throws Exception {
        MessageController controller = start(served("5"));
        seconds(1);
        // Robolectric runs the reminder's 5 s progress animation at once, moving the clock on.
        int left = Integer.parseInt(text("thee_ope_impl_trial_play_reminder_tv_minute")) * 60
                + Integer.parseInt(text("thee_ope_impl_trial_play_reminder_tv_second"));
        // The reminder's animation moves the clock about 5 s, so the time left is just under 600
        // s, not exactly 600.
        assertTrue(left < 600 && left > 590);
        assertEquals(0, controller.consumedCount);
        // Five more seconds close the reminder with no click, which alone counts it as consumed.
        seconds(5);
        assertNull(view("thee_ope_impl_trial_play_reminder_ll_container"));
        assertEquals(1, controller.consumedCount);
        await(() -> reported("floating_layer_exposure", "current_page=试玩倒计时提醒"));
    }

    @Test
    public void transferBubbleClosesAfterFiveSecondsOrOnItsCloseIcon() throws Exception {
        MessageController controller = start("[{\"id\":\"6\",\"popupTime\":1,\"notice\":\"first\"},"
                + "{\"id\":\"6\",\"popupTime\":1,\"notice\":\"second\"}]");
        seconds(1);
        assertEquals("first", text("thee_ope_impl_transfer_bubble_tv_msg"));
        // The first bubble closes itself after five seconds, and the second takes its place.
        seconds(5);
        assertEquals("second", text("thee_ope_impl_transfer_bubble_tv_msg"));
        click("thee_ope_impl_transfer_bubble_iv_close");
        assertNull(view("thee_ope_impl_transfer_bubble_tv_msg"));
        assertEquals(2, controller.consumedCount);
        await(() -> reported("floating_layer_exposure", "current_page=转游提示气泡")
                && reported("floating_layer_click", "current_page=转游提示气泡", "element_name=关闭"));
    }

    /**
     * One at a time in index order: a later message whose timer fires first waits; an unknown id
     * is dropped; without a uid a message finishes and lets the next one show.
     */
    @Test
    public void messagesShowInIndexOrder() throws Exception {
        TheeOperate.setUser(null);
        MessageController controller = start("[{\"id\":\"6\",\"popupTime\":3,\"notice\":\"first\"},{\"id\":\"99\"},"
                + "{\"id\":\"2\",\"popupTime\":1},"
                + "{\"id\":\"6\",\"popupTime\":1,\"notice\":\"last\"}]");
        // The id 99 entry is dropped, which leaves three of the four entries pending.
        assertEquals(3, controller.pendingMessages.size());
        seconds(1);
        // At one second, the timers of "last" and id 2 have fired, but they wait behind "first",
        // whose time of 3 s has not come.
        assertNull(view("thee_ope_impl_transfer_bubble_tv_msg"));
        seconds(2);
        assertEquals("first", text("thee_ope_impl_transfer_bubble_tv_msg"));
        click("thee_ope_impl_transfer_bubble_iv_close");
        // Closing "first" lets id 2 run; with no uid it finishes without showing, so "last"
        // follows at once.
        assertEquals("last", text("thee_ope_impl_transfer_bubble_tv_msg"));
        assertNull(view("thee_ope_impl_maintain_wechat_tv_btn"));
        // Two consumed, "first" and the id 2 message, because "last" is still showing.
        assertEquals(2, controller.consumedCount);
    }

    /** The trial-play answer arriving in the middle of a popup's delay (as on refocus) keeps it. */
    @Test
    public void trialPlayAnswerMidDelayKeepsThePopupsTime() throws Exception {
        Object before = TrialPlayInterceptController.timeObserver;
        start("[{\"id\":\"6\",\"popupTime\":2,\"notice\":\"due\"}]");
        // Waits until start has stored its trial-play time observer, so a later replacement can be
        // told apart from it.
        await(() -> TrialPlayInterceptController.timeObserver != before);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Object first = TrialPlayInterceptController.timeObserver;
        // Refetching at 1.5 s swaps in a new observer halfway through the bubble's 2 s delay.
        TrialPlayInterceptController.fetchAndShowIntercept(null);
        await(() -> TrialPlayInterceptController.timeObserver != first);
        assertNull(view("thee_ope_impl_transfer_bubble_tv_msg"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The bubble still shows at the 2 s mark, not 2 s after the refetch.
        assertEquals("due", text("thee_ope_impl_transfer_bubble_tv_msg"));
    }

    /** The same uid with another account asks for the dual_open popup; a new uid does not. */
    @Test
    public void accountChangeAsksForDualOpen() throws Exception {
        String fetched = "/api/" + POPUPS;
        start(served("6"));
        // The SDK is destroyed between starts, so each start fetches the list again under the user
        // set for it.
        TheeOperate.destroy(game.get());
        TheeOperate.setUser(new JSONObject("{\"uid\":\"u1\",\"account\":\"b\"}"));
        start(served("6"));
        TheeOperate.destroy(game.get());
        TheeOperate.setUser(new JSONObject("{\"uid\":\"u2\",\"account\":\"b\"}"));
        start(served("6"));
        assertFalse(server.requests(fetched).get(0).body().contains("fixed_type"));
        // Only the second start, with uid u1 still logged in but account "b" instead of "a", asks
        // for the dual_open popup.
        assertTrue(server.requests(fetched).get(1).body().contains("fixed_type=dual_open"));
        // With a different uid, u2, the account change does not count, so no fixed_type is sent.
        assertFalse(server.requests(fetched).get(2).body().contains("fixed_type"));
    }
}
