/*
 * Drives the account dialogs the way a game uses them once the SDK has started against StubServer:
 * the login form, the account selector with its default and last-login marks and its add button,
 * switching between accounts, and logout. Every test starts the SDK in setUp and destroys it in
 * tearDown. The login and sign-in listeners add to the shared done list. Assertions then read
 * three things: the requests StubServer recorded, the event reports sent to /api/event, and the
 * dialogs that Robolectric shows.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.AccountsSelectorDialog;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mivaria.operate.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account dialogs as a game joins them after the SDK's start: login, the account selector,
 * switching accounts and logout, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Created fresh for each test; server.port() is read back when the API base URL is built.
     */
    private StubServer server;
    private ActivityController<Activity> game;
    /**
     * Collects listener results, such as uids. It is a CopyOnWriteArrayList because callbacks can
     * add to it from another thread while await polls it.
     */
    private final List<Object> done = new CopyOnWriteArrayList<>();

    /**
     * Starts the SDK and blocks until its start callback has fired, so every test begins with the
     * SDK ready to open dialogs.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        game = Robolectric.buildActivity(Activity.class).setup();
        List<Object> started = new CopyOnWriteArrayList<>();
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), started::add);
        await(() -> !started.isEmpty());
    }

    @After
    public void tearDown() {
        // The SDK is destroyed while the activity still exists. The activity is torn down next and
        // the server is stopped last.
        TheeOperate.destroy(game.get());
        game.pause().stop().destroy();
        server.stop();
    }


    /**
     * Waits until a dialog of the given type is showing and returns the last one shown.
     * ShadowDialog keeps earlier dialogs in its list, so a second login() would otherwise match
     * the first, already dismissed, LoginDialog. reduce((a, b) -> b) keeps the newest match.
     */
    private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> type.isInstance(d) && d.isShowing()));
        return type.cast(ShadowDialog.getShownDialogs().stream().filter(d -> type.isInstance(d) && d.isShowing())
                .reduce((a, b) -> b).get());
    }

    /**
     * Reads the account name from one row of the selector's list, counting rows from 0.
     */
    private static String name(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(Res.id("thee_ope_account_selector_item_tv_name"))).getText().toString();
    }

    /**
     * Checks whether the view with the given resource name inside a row is VISIBLE. The tests use
     * it for the default mark and the last-login mark.
     */
    private static boolean marked(LinearLayout list, int row, String mark) {
        return list.getChildAt(row).findViewById(Res.id(mark)).getVisibility() == View.VISIBLE;
    }

    /** The events that reached the stand-in, as decoded queries. */
    private List<String> events() {
        // Every report StubServer received at /api/event, URL-decoded, so tests can search for
        // readable "event=" and "element_name=" pairs.
        return server.requests("/api/event").stream()
                .map(r -> URLDecoder.decode(r.query(), StandardCharsets.UTF_8)).toList();
    }

    /** Opens the login and sends the form; the game's listener notes the uid it is signed in as. */
    private LoginDialog login(String phone, String code) throws Exception {
        // The callback records the uid the provider holds when the login result arrives, so done
        // lists the uids that were signed in, in order.
        LoginPresenter.getInstance().login(game.get(), r -> done.add(DLLImplApk.singleton().getProvider().getUid()));
        LoginDialog login = shown(LoginDialog.class);
        ((EditText) login.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"))).setText(phone);
        ((EditText) login.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"))).setText(code);
        // Submits the form. The dialog is returned so callers can check whether it stayed open.
        login.findViewById(Res.id("thee_ope_account_id_tv_commit")).performClick();
        return login;
    }

    /**
     * Walks through three steps: an empty form, then a real login that opens the selector, then
     * two sign-ins through selector rows, each expected to sign in as that row's account id.
     */
    @Test
    public void loginSignsInThenTheSelectorListsTheAccountsAndARowSignsInWithItsId() throws Exception {
        // With both fields empty, the toast appears and the dialog stays open. It is dismissed by
        // hand so that shown() cannot match it again.
        LoginDialog empty = login("", "");
        await(() -> "请输入手机号和验证码".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(empty.isShowing());
        empty.dismiss();

        LoginDialog login = login("13800000000", "1234");
        AccountsSelectorDialog selector = shown(AccountsSelectorDialog.class);
        // The login dialog closes on its broadcast.
        assertFalse(login.isShowing());
        // Index 1: one account-login request reached the server before this form's, and this one
        // carries the phone number that was typed.
        assertTrue(server.requests("/api/account-login").get(1).body().contains("phone=13800000000"));
        // The account list is requested with the key that belongs to the logged-in account,
        // key-20001.
        assertTrue(server.requests("/api/account-list").get(0).body().contains("account_key=key-20001"));
        assertEquals("玩家小明", ((TextView) selector.findViewById(Res.id("thee_ope_account_selector_tv_nick"))).getText().toString());
        LinearLayout list = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        // The list in StubServer's data has three accounts. Row 0 carries the default mark and row
        // 1 the last-login mark, never both on the same row.
        assertEquals(3, list.getChildCount());
        assertEquals("小号二", name(list, 1));
        assertTrue(marked(list, 0, "thee_ope_account_selector_item_ll_default"));
        assertFalse(marked(list, 1, "thee_ope_account_selector_item_ll_default"));
        assertTrue(marked(list, 1, "thee_ope_account_selector_item_tv_last_login"));
        assertFalse(marked(list, 0, "thee_ope_account_selector_item_tv_last_login"));

        // Clicking the second row signs in as its account, 20002, which the login listener records
        // as done[0].
        list.getChildAt(1).performClick();
        await(() -> !done.isEmpty());
        assertEquals("20002", done.get(0));
        // The selector closes on its broadcast.
        assertFalse(selector.isShowing());
        // A second login reopens the selector. Its third row signs in as 20003, which becomes
        // done[1].
        login("13800000000", "1234");
        ((LinearLayout) shown(AccountsSelectorDialog.class).findViewById(Res.id("thee_ope_account_selector_ll"))).getChildAt(2).performClick();
        await(() -> done.size() == 2);
        assertEquals("20003", done.get(1));
        // Both the popup-exposure event and the row click event (with the element_name for
        // choosing an account) must have been reported.
        await(() -> events().stream().anyMatch(e -> e.contains("event=account_popup_exsopure"))
                && events().stream().anyMatch(e -> e.contains("event=login_account_click") && e.contains("element_name=选择账号")));
    }

    /**
     * Checks that the dialog hides the soft keyboard only when a touch lands outside the text
     * fields.
     */
    @Test
    public void aTouchOutsideTheFieldsHidesTheKeyboard() throws Exception {
        LoginPresenter.getInstance().login(game.get(), done::add);
        LoginDialog login = shown(LoginDialog.class);
        EditText phone = login.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText code = login.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        InputMethodManager keyboard = (InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Lets the dialog lay out before field locations are read and focus is requested.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        phone.requestFocus();
        keyboard.showSoftInput(phone, 0);

        int[] at = new int[2];
        code.getLocationInWindow(at);
        // A press one pixel inside the code field counts as a touch on a field, so the keyboard
        // stays up.
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // A press at (2, 2) is outside both fields. The dialog consumes it (returns true) and the
        // keyboard goes away.
        assertTrue(login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0)));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Builds selectors straight from StubServer's account-list data rather than through login. It
     * checks that the default tip appears only on the first selector, and that adding an account
     * puts the new one at the top of the list.
     */
    @Test
    public void theDefaultTipShowsOncePerInstallAndAddPutsTheNewAccountFirst() throws Exception {
        // Only the "result" object of the JSON file is passed to AccountsModel.parse.
        JSONObject list = new JSONObject(Files.readString(StubServer.DATA.resolve("account-list.json"))).getJSONObject("result");
        PlatformUserInfoEntity user = new PlatformUserInfoEntity();
        user.parse(new JSONObject().put("nick", "n"));

        AccountsModel accounts = new AccountsModel();
        accounts.parse(list);
        // The current account key, key-20001, is passed in directly, as login would otherwise
        // supply it.
        AccountsSelectorDialog first = new AccountsSelectorDialog(game.get(), "key-20001", user, accounts, done::add);
        first.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The first selector shows one tip bubble. Idling 3000 ms of looper time after dismissing
        // it leaves no tip behind.
        assertEquals(1, tips());
        first.dismiss();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(0, tips());

        AccountsModel again = new AccountsModel();
        again.parse(list);
        AccountsSelectorDialog selector = new AccountsSelectorDialog(game.get(), "key-20001", user, again, done::add);
        selector.show();
        shadowOf(Looper.getMainLooper()).idle();
        // A second selector in the same test run shows no tip at all.
        assertEquals(0, tips());

        // Add sends account-create with the current key. The new account then appears as row 0,
        // its name starting with "Account ".
        selector.findViewById(Res.id("thee_ope_account_selector_tv_add")).performClick();
        LinearLayout rows = selector.findViewById(Res.id("thee_ope_account_selector_ll"));
        await(() -> name(rows, 0).startsWith("Account "));
        assertTrue(server.requests("/api/account-create").get(0).body().contains("account_key=key-20001"));
        // Four rows now, and the former rows have each moved down by one: 小号一 sits at row 1 and
        // 小号三 at row 3. The last-login mark moved from row 1 to row 2, and row 0, the new account,
        // carries the default mark.
        assertEquals(4, rows.getChildCount());
        assertEquals("小号一", name(rows, 1));
        assertEquals("小号三", name(rows, 3));
        assertTrue(marked(rows, 0, "thee_ope_account_selector_item_ll_default"));
        assertTrue(marked(rows, 2, "thee_ope_account_selector_item_tv_last_login"));

        // The close broadcast dismisses the selector once the looper runs. The add click also
        // produced an event whose element_name is the create-account label.
        BaseAccountsSelectorDialog.sendCloseBroadcast(game.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(selector.isShowing());
        await(() -> events().stream().anyMatch(e -> e.contains("event=login_account_click") && e.contains("element_name=创建账号")));
    }

    /** The default tip bubbles showing. */
    private static int tips() {
        ArrayList<View> found = new ArrayList<>();
        String tip = Res.getString(Res.string("thee_ope_account_default_selector_tip"));
        WindowManagerGlobal.getInstance().getWindowViews().forEach(v -> v.findViewsWithText(found, tip, View.FIND_VIEWS_WITH_TEXT));
        return found.size();
    }

    /**
     * Checks that when a sign-in replaces a current account, every OperateShadow user listener is
     * told of the logout after the old user is already cleared. A sign-in that follows the game's
     * own logout must not announce a second logout.
     */
    @Test
    public void switchingAccountsLogsThePreviousOneOutToEveryListener() throws Exception {
        LoginPresenter.getInstance().setListener(done::add);
        // The first sign-in has no previous account, so it happens before the listeners are added
        // and cannot count toward loggedOut.
        LoginPresenter.getInstance().signInAccount(game.get(), "key-20001", "20001");
        await(() -> done.size() == 1);
        // Each listener notes whether TheeOperate had already let the user go when it was told.
        List<Object> loggedOut = new CopyOnWriteArrayList<>();
        // Each listener records true if the provider's user is already null when the listener
        // runs.
        OperateShadow.UserListener one = () -> loggedOut.add(DLLImplApk.singleton().getProvider().getUser() == null);
        OperateShadow.UserListener two = () -> loggedOut.add(DLLImplApk.singleton().getProvider().getUser() == null);
        OperateShadow.addListener(one);
        OperateShadow.addListener(two);
        // The store-app prompt open closes itself on the logout too.
        new VendingAppDownload().downloadApp(game.get(), false);
        PromptDialog prompt = shown(PromptDialog.class);
        try {
            // Switching from 20001 to 20003 calls both listeners once, each seeing no user. The
            // prompt dialog is closed, and the provider holds the new user afterwards.
            LoginPresenter.getInstance().signInAccount(game.get(), "key-20001", "20003");
            await(() -> done.size() == 2);
            assertEquals(List.of(true, true), loggedOut);
            assertFalse(prompt.isShowing());
            assertNotNull(DLLImplApk.singleton().getProvider().getUser());
            // After the game's own logout, the next sign-in announces no second one.
            TheeOperate.logout();
            LoginPresenter.getInstance().signInAccount(game.get(), "key-20001", "20001");
            await(() -> done.size() == 3);
            assertEquals(2, loggedOut.size());
        } finally {
            // The listeners are registered through static OperateShadow methods, so they are
            // removed in finally to keep them from leaking into later tests.
            OperateShadow.removeListener(one);
            OperateShadow.removeListener(two);
        }
    }
}
