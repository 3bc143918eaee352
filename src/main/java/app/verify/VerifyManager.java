package app.verify;

import android.content.Context;

import com.netease.transcoding.util.LogUtil;
import com.netease.vcloud.license.LicenseServer;

/**
 * The licence check every entry point shares. verify asks the licence server once an app key is
 * given, and verified keeps its answer for the whole process.
 */
public class VerifyManager {

    public static class Holder {
        public static final VerifyManager INSTANCE = new VerifyManager();
    }

    public Context context;
    public volatile boolean verified = false;

    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public synchronized boolean verify(String appKey) {
        if (verified) {
            return true;
        }
        String packageName = context == null ? null : context.getPackageName();
        verified = LicenseServer.check(packageName, appKey);
        LogUtil.instance().i("VerifyManager", "verify appKey: " + appKey + " result: " + verified);
        return verified;
    }
}
