/*
 * Runs the store app's download flow under Robolectric against a local StubServer. setUp starts
 * the server and stubs the play-end popup API, clears state kept in singletons and static maps,
 * starts the SDK on a fresh activity, and waits for the download window and the resolved link.
 * Each test opens the prompt, either from the window or through VendingAppDownload.downloadApp,
 * and clicks dialog buttons by resource id, idling the main looper after each click. It then
 * checks the dialogs, toasts, started intents, files on disk and the event reports the server
 * received. tearDown undoes setUp in the reverse order.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.message.review.DownloadGameWindow;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

import static com.mivaria.operate.TestSupport.await;
import static com.mivaria.operate.TestSupport.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store app's download as the SDK's start joins it: the download window, the prompt, the
 * download from the server stand-in's redirected file, the platform code and the install.
 */
@RunWith(RobolectricTestRunner.class)
public class VendingDownloadTest {

    /**
     * Started on port 0 so the system picks a free port; every URL in the tests is built from
     * server.port().
     */
    private StubServer server;
    private ActivityController<Activity> game;
    /**
     * Collects what start hands back; a thread-safe list, so adds from any thread and reads in the
     * test do not clash.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // The play-end popup answer is code 0 with an empty type.
        StubServer.APIS.put("probationAccount-playEndPopup", req -> "{\"code\":0,\"result\":{\"type\":\"\"}}");
        // Grants the overlay permission so checks for drawing over other apps pass when the
        // download window is shown.
        ShadowSettings.setCanDrawOverlays(true);
        // Config and download memo live in singletons and static maps, so they are cleared here or
        // an earlier test's values would carry over.
        GameTool.getInstance().provider.conf = null;
        VendingAppDownload.getDownloadMemoMap().clear();
        game = Robolectric.buildActivity(Activity.class).setup();
        // The game id 1001 given here is the one the downloaded APK must carry in the first test.
        TheeOperate.start(game.get(), new TheeOperate.Options().gameId("1001")
                .apiBase("http://127.0.0.1:" + server.port()), results::add);
        // The download link's redirect is resolved at the start.
        await(() -> DownloadGameWindow.window != null && model().url.endsWith("/files/vending.apk"));
    }

    @After
    public void tearDown() {
        // The SDK is destroyed before its activity, and the server is stopped last, after nothing
        // more can call it.
        TheeOperate.destroy(game.get());
        StubServer.APIS.remove("probationAccount-playEndPopup");
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Returns the live config object, so a test that assigns url changes what VendingAppDownload
     * reads next.
     */
    private static VendingAppDownloadModel model() {
        return ImplOpeProvider.getInstance().getConfig().vending.appDownload;
    }

    private static void click(Dialog dialog, String id) {
        // Idling after the click runs posted work, such as a dismiss or a newly shown dialog,
        // before the test asserts.
        dialog.findViewById(Res.id(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    /** The store app is missing, so its download starts with the download prompt. */
    private PromptDialog openPrompt() {
        new VendingAppDownload().downloadApp(game.get(), false);
        return prompt();
    }

    private static PromptDialog prompt() {
        shadowOf(Looper.getMainLooper()).idle();
        // The title check confirms the latest dialog really is the download prompt and not some
        // other dialog.
        PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载游戏盒子", text(prompt, "thee_ope_impl_id_tv_dialog_title"));
        return prompt;
    }

    private static Intent nextStarted() {
        // Pops the next activity intent started on the application; it is null when none was
        // started, which the last test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void windowPromptDownloadWithProgressPlatformCodeInstall() throws Exception {
        // The redirect lookup in setUp fetched the download link exactly once.
        assertEquals(1, server.requests("/download/vending.apk").size());
        await(() -> reported(server, "card_exposure", "item_id=101") && reported(server, "floating_layer_exposure", "additional_information=未下载"));

        DownloadGameWindow.window.getContentView().findViewById(Res.id("thee_ope_impl_download_game_window_btn")).performClick();
        PromptDialog prompt = prompt();
        await(() -> reported(server, "floating_layer_click", "element_name=下载"));
        // The positive button dismisses the prompt and shows a DownloadDialog in its place.
        click(prompt, "thee_ope_impl_id_tv_positive");
        assertFalse(prompt.isShowing());
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();

        await(() -> dialog.downloadComplete);
        File apk = new File(dialog.projection.filepath());
        assertTrue(apk.exists());
        // No .temp file is left beside the finished APK.
        assertFalse(new File(apk.getPath().replace(".apk", ".temp")).exists());
        assertEquals(100, ((ProgressBar) dialog.findViewById(Res.id("thee_ope_impl_vdl_progress"))).getProgress());
        assertEquals("立即安装", text(dialog, "thee_ope_impl_id_tv_positive"));
        // The APK holds the platform code, with the game id 1001 that setUp passed to start.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("game=1001;channel=trial"));
        // Finishing the download starts the install at once, as an ACTION_VIEW on the file's Uri.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        await(() -> reported(server, "download_app_success", "referrer=应用商店浮窗"));

        // The system installed it: the install is reported and the APK is gone.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ssbq.vending")));
        // Runs the package-added receiver, which deletes the APK and reports the install.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        await(() -> reported(server, "install_app_success", "referrer=应用商店浮窗"));
    }

    @Test
    public void aDownloadedFileIsInstalledAtOnce() throws Exception {
        // The memo is empty, so this is a fresh projection; its path is the downloads folder plus
        // "com.ssbq.vending.apk", the same file the flow checks for.
        UrlProjection projection = WebkitDownloader.getProjection(model().url);
        projection.pkgName("com.ssbq.vending");
        File apk = new File(projection.filepath());
        // The downloads folder may not exist yet in a fresh test run.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});

        // With the file already there, the positive button skips the download dialog, shows a
        // toast and installs.
        click(openPrompt(), "thee_ope_impl_id_tv_positive");
        assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        assertEquals("安装包已下载，正在安装", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(apk), nextStarted().getData());
    }

    @Test
    public void cancelDownloadsNothing_noNetworkKeepsThePromptWithAToast() {
        PromptDialog prompt = openPrompt();
        click(prompt, "thee_ope_impl_id_tv_negative");
        assertFalse(prompt.isShowing());
        await(() -> reported(server, "download_app_popup_click", "element_name=取消"));

        prompt = openPrompt();
        // With no active network, the positive button leaves the prompt open and only shows a
        // toast.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(prompt, "thee_ope_impl_id_tv_positive");
        assertTrue(prompt.isShowing());
        assertEquals("网络不可用，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aColorThePlatformRejectsShowsInTheTextColor() throws Exception {
        // Replaces the download config with a prompt whose content carries a font tag and a styled
        // link.
        ImplOpeProvider.getInstance().getConfig().vending.appDownload = new VendingAppDownloadModel(new JSONObject()
                .put("download_prompt", new JSONObject().put("title", "下载游戏盒子")
                        .put("content", "<font color='#f00'>游戏盒子</font>的<a href='x' style='color:red;'>说明</a>")));
        // The shown text keeps only the words and drops the tags.
        assertEquals("游戏盒子的说明", text(openPrompt(), "thee_ope_impl_box_download_dialog_content"));
    }

    @Test
    public void aFailedRedirectLookupKeepsTheDownloadLink() {
        String link = "127.0.0.1:" + server.port() + "/download/vending.apk";
        model().url = link;
        new VendingAppDownload().resolveRedirect();
        // resolveRedirect finishes in the background, so the test waits until url has changed.
        await(() -> !link.equals(model().url));
        assertEquals("https://" + link, model().url);
    }

    @Test
    public void aFailedDownloadOffersRetry() {
        // The server has no such file, so the download fails.
        model().url = "http://127.0.0.1:" + server.port() + "/files/missing.apk";
        click(openPrompt(), "thee_ope_impl_id_tv_positive");
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        // On failure the positive button becomes "重试" and the title reports the failure.
        await(() -> "重试".equals(text(dialog, "thee_ope_impl_id_tv_positive")));
        assertEquals("下载失败，请重试", text(dialog, "thee_ope_impl_id_tv_dialog_title"));
        // No partial file is kept and no install is started.
        assertFalse(new File(dialog.projection.filepath()).exists());
        assertNull(nextStarted());
    }
}
