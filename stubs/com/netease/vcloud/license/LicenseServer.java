/*
 * Stand-in for NetEase's licence server, which VerifyManager asks whether an app key may use the
 * SDK. The real server can't be reached or rebuilt here, so this stand-in refuses every key.
 */
package com.netease.vcloud.license;

public final class LicenseServer {

    private LicenseServer() {
    }

    /**
     * @return always false: no key is accepted
     */
    public static boolean check(String packageName, String appKey) {
        return false;
    }
}
