package com.mivaria.operate;

import android.os.Looper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of a started SDK share: waiting while background threads and the server
 * stand-in work, and the event reports the stand-in received.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until done holds, for up to five seconds.
     */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Whether the stand-in got the event with each of these fields (decoded "key=value").
     */
    public static boolean reported(StubServer server, String event, String... fields) {
        return server.requests("/api/event").stream()
                .map(r -> URLDecoder.decode(r.query(), StandardCharsets.UTF_8))
                .anyMatch(q -> q.contains("event=" + event) && Arrays.stream(fields).allMatch(q::contains));
    }
}
