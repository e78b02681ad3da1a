package com.mivaria.operate.example;

import android.content.Intent;
import android.os.Looper;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: starts the server stand-in and the example game under Robolectric, then sends
 * the game's JS bridge each request line of the file named on the command line ("#" lines are
 * skipped) and prints each answer and each callback.
 * Run: mvn -q test-compile && mvn -q exec:java -Dexec.args=example/requests.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    public static void main(String[] args) {
        System.setProperty("example.requests", args.length > 0 ? args[0] : "example/requests.txt");
        Result result = JUnitCore.runClasses(ExampleMain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("example.requests")));
        StubServer server = StubServer.start(0);
        // The player has allowed the game's floating windows.
        ShadowSettings.setCanDrawOverlays(true);
        // Frames come as the clock moves, so an endless animation (the maintenance dialog's
        // auto-scroll) leaves the looper idle between them.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TheeOperate.setUser(new JSONObject().put("uid", "10001").put("account", "player")
                .put("token", "example-token").put("mtoken", "example-mtoken"));
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class,
                new Intent().putExtra(ExampleGameActivity.EXTRA_API_BASE, "http://127.0.0.1:" + server.port()));
        game.setup();
        run(1500);

        IOperateNative bridge = (IOperateNative) TheeOperate.invoke("newImplNative", game.get(),
                result -> System.out.println("bridge callback: " + result));
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("request: " + line);
            System.out.println("answer:  " + bridge.invoke(line));
            run(500);
        }
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Lets the main looper run its work and the network answers arrive for about ms.
     */
    private static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
