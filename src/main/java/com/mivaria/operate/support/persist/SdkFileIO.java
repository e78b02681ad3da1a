package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.IOException;

public final class SdkFileIO {
    private SdkFileIO() {
    }

    /**
     * 文件不存在时连同父目录一起创建；文件可用时返回 true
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
     * 让其它应用（系统安装器）可以读取该文件：文件全局可读，父目录全局可进入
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
