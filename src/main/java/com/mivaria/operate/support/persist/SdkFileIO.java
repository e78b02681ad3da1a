package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.IOException;

public final class SdkFileIO {
    private SdkFileIO() {
    }

    /**
     * Creates a missing file with its parent folders; true when the file is usable
     */
    public static boolean touchIfNeed(String path) {
        File file = new File(path);
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            AlLog.e(e, "touch %s exception: %s", path, e.getMessage());
            return false;
        }
    }

    /**
     * Lets other apps (the system installer) read the file: the file readable by all, its parent
     * folders enterable by all
     */
    public static void chmod(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.setExecutable(true, false);
        }
    }
}
