/*
 * Checks the maintenance dialog that the SDK's start shows when the conf-sdk answer holds a
 * maintenance section. start() builds the server and a per-test conf from the sample file, filling
 * in the base URL, the closable flag and how many recommendation cards remain. It then starts the
 * SDK, waits for the dialog and pauses the choreographer so the tests can drive the card strip's
 * frames by calling frameCallback by hand. Tests check texts, the number of cards (doubled when
 * the strip loops), whether the dialog can be closed, the pages its actions open and the events
 * sent. tearDown destroys the SDK, drops the stubbed conf, destroys the activity and stops the
 * server.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivaria.operate.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maintenance dialog as the SDK's start shows it when the SDK config holds a maintenance
 * section (stubs/data/conf-sdk-maintain.json).
 */
@RunWith(RobolectricTestRunner.class)
public class MaintainTest {

    /**
     * Set by start(), which each test calls before anything else.
     */
    private StubServer server;
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        // Only the activity is built here; the server and conf depend on each test's arguments.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        TheeOperate.destroy(game.get());
        StubServer.APIS.remove("conf-sdk");
        game.pause().stop().destroy();
        server.stop();
    }

    /** Starts the SDK under maintenance with the served recommendations from the first to cards. */
    private MaintainInterceptionRecommendationDialog start(boolean portrait, boolean closable, int cards) throws Exception {
        server = StubServer.start(0);
        // The sample's {{base}} placeholder becomes the server URL, so the links in the conf point
        // at this server.
        String conf = Files.readString(StubServer.DATA.resolve("conf-sdk-maintain.json"))
                .replace("{{base}}", "http://127.0.0.1:" + server.port())
                .replace("\"closable\": false", "\"closable\": " + closable)
                .replaceAll(",?\\s*\\{\"id\": \"[" + (cards + 1) + "-9]\"[^\\n]*?}}}", "");
        // The stub answers conf-sdk with this edited conf.
        StubServer.APIS.put("conf-sdk", req -> conf);
        List<Object> started = new CopyOnWriteArrayList<>();
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001").portrait(portrait)
                .apiBase("http://127.0.0.1:" + server.port()), started::add);
        // Waits both for start's callback and for the dialog to be shown.
        await(() -> !started.isEmpty() && ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof MaintainInterceptionRecommendationDialog));
        // From here frames come only as the clock is idled, every 100 ms: the scroll frames post
        // themselves again.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        // Returns the first shown dialog of the maintenance type.
        return (MaintainInterceptionRecommendationDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof MaintainInterceptionRecommendationDialog).findFirst().get();
    }


    private static String text(MaintainInterceptionRecommendationDialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    /** The URL of the full-screen page an action opened last. */
    private String opened() {
        // Pops the game activity's next started intent and reads the page URL it carries.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        return intent.getStringExtra(HtmlFragment.EXTRA_URL);
    }

    /** Whether an event with all the given fields reached the stand-in. */
    private boolean reported(String... fields) {
        // Unlike TestSupport.reported, this splits the decoded query on '&' and requires each
        // field as an exact key=value entry, so "item_id=1(游戏一)" does not match a longer value.
        return server.requests("/api/event").stream()
                .map(r -> URLDecoder.decode(r.query(), StandardCharsets.UTF_8))
                .anyMatch(q -> List.of(q.split("&")).containsAll(List.of(fields)));
    }

    @Test
    public void landscapeShowsTheMaintenanceLoopsTheCardsAndRunsTheirActions() throws Exception {
        // Landscape, not closable, with five cards.
        MaintainInterceptionRecommendationDialog dialog = start(false, false, 5);
        assertEquals("游戏维护中", text(dialog, "thee_ope_maintain_interception_dialog_tv_title"));
        assertEquals("预计 18:00 结束，详见公告", text(dialog, "thee_ope_maintain_interception_dialog_atv_des"));
        assertEquals("先玩玩这些", text(dialog, "thee_ope_maintain_interception_dialog_tv_rec_title"));
        assertEquals("去看看", text(dialog, "thee_ope_maintain_interception_dialog_tv_btn"));
        LinearLayout list = dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_recommendation_ll_list"));
        // Five cards, twice over so the strip loops.
        assertEquals(10, list.getChildCount());

        // Not closable: no close button, and back does not close it.
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_iv_close")).getVisibility());
        // Back is pressed on a dialog that is not closable, and it must stay open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // The strip starts after a second; the test then drives its frames, 0.5 s apart, after a
        // touch that resets its clock. 25 steps of 20 dp pass one copy of the cards, so it wraps.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The position after the first second of scrolling, used as the upper bound below.
        float start = list.getTranslationX();
        // Frame 0 arrives while touching is set, which resets the strip's clock, so the frames
        // below are counted from time 0.
        dialog.touching = true;
        dialog.frameCallback.doFrame(0);
        dialog.touching = false;
        for (int i = 1; i <= 26; i++) {
            dialog.frameCallback.doFrame(i * 500_000_000L);
        }
        // The width of one copy of the five cards: the left edge of the sixth child minus that of
        // the first.
        int copy = list.getChildAt(5).getLeft() - list.getChildAt(0).getLeft();
        // At density 1, for example, 25 × 20 = 500 px must exceed that width, so the frames move
        // the strip past one full copy.
        assertTrue(25 * 20 * Res.getDisplayMetrics().density > copy);
        // After wrapping, the strip lies inside one copy, yet to the left of where it started.
        assertTrue(list.getTranslationX() > -copy && list.getTranslationX() < start);

        // The button, the first card and the first link span in the description each open their
        // own page.
        dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_tv_btn")).performClick();
        assertTrue(opened().endsWith("/files/maintain.html"));
        list.getChildAt(0).performClick();
        assertTrue(opened().endsWith("/files/g1.html"));
        TextView description = dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_atv_des"));
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        assertTrue(opened().endsWith("/files/notice.html"));

        // The event reports include the card exposures for ids 2 and 3, the "更多" exposure and
        // clicks, and the first card's click.
        await(() -> reported("event=exposure_weihu_dialog", "element_name=推荐卡片", "item_id=2(游戏二)", "item_type=不可关闭")
                && reported("event=exposure_weihu_dialog", "item_id=3(游戏三)")
                && reported("event=exposure_weihu_dialog", "element_name=更多", "element_type=SDK", "things_type=notice")
                && reported("event=click_weihu_dialog", "element_name=更多", "item_name=游戏维护中")
                && reported("event=click_weihu_dialog", "element_name=推荐卡片", "item_id=1(游戏一)"));
    }

    @Test
    public void landscapeWithTwoRecommendationsShowsThemWithoutScrolling() throws Exception {
        MaintainInterceptionRecommendationDialog dialog = start(false, false, 2);
        LinearLayout list = dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_recommendation_ll_list"));
        // Two cards are not doubled, and after 1.5 s no frame callback exists, so the strip never
        // scrolls.
        assertEquals(2, list.getChildCount());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        assertNull(dialog.frameCallback);
    }

    @Test
    public void landscapeWithoutRecommendationsRunsItsButton() throws Exception {
        // With every card removed, the button still opens the maintenance page.
        MaintainInterceptionRecommendationDialog dialog = start(false, false, 0);
        dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_tv_btn")).performClick();
        assertTrue(opened().endsWith("/files/maintain.html"));
    }

    @Test
    public void portraitClosableDialogClosesOnItsButton() throws Exception {
        // Portrait and closable: five cards with no copy, and the button is the ll_btn layout.
        MaintainInterceptionRecommendationDialog dialog = start(true, true, 5);
        LinearLayout list = dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_recommendation_ll_list"));
        assertEquals(5, list.getChildCount());
        dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_ll_btn")).performClick();
        assertTrue(opened().endsWith("/files/maintain.html"));

        // The close button dismisses the dialog and reports both its exposure and its click.
        dialog.findViewById(Res.id("thee_ope_maintain_interception_dialog_iv_close")).performClick();
        assertFalse(dialog.isShowing());
        await(() -> reported("event=exposure_weihu_dialog", "element_name=关闭", "item_type=可关闭")
                && reported("event=click_weihu_dialog", "element_name=关闭"));
    }
}
