package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device facts for the log file header, read from the system services.
 */
public class DeviceInfo {
    public Context context;
    public TelephonyManager telephonyManager;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The id of this device when the telephony id is missing: the secure Android id.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The type name of the active network, such as "WIFI" or "MOBILE", or "none" without one.
     */
    public String getNetworkTypeName() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }
}
