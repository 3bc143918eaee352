/*
 * Stand-in for the log hook of NetEase's vcloud video library, which is not available here. It
 * keeps the logger that the SDK hands it, so that the library's own messages reach LogUtil.
 */
package com.netease.vcloud.video;

public abstract class AbstractLog {

    public interface VcloudLog {
        void v(String tag, String msg);
    }

    public static VcloudLog logger;

    public static void init(VcloudLog log) {
        logger = log;
    }

    public static void v(String tag, String msg) {
        VcloudLog log = logger;
        if (log != null) {
            log.v(tag, msg);
        }
    }
}
