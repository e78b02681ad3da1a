package com.mivaria.operate.impl.vending.download;

import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpIcptDebugTest {
    @Test
    public void dbg() throws Exception {
        PrintStream orig = System.out;
        System.setOut(new PrintStream(orig) {
            @Override public void println(String x) { if (x != null && x.startsWith("Invalid ID")) new Throwable(x).printStackTrace(orig); super.println(x); }
            @Override public PrintStream printf(String f, Object... a) { if (f.startsWith("Invalid ID")) new Throwable(f).printStackTrace(orig); return super.printf(f, a); }
            @Override public void print(String x) { if (x != null && x.startsWith("Invalid ID")) new Throwable(x).printStackTrace(orig); super.print(x); }
        });
        new VendingDownloadTest() {{ }}.getClass();
        VendingDownloadTest t = new VendingDownloadTest();
        t.setUp();
        try { t.cancelDownloadsNothing_noNetworkKeepsThePromptWithAToast(); } finally { t.tearDown(); System.setOut(orig);}
    }
}
