/*
 * Writes timestamped log lines for the transcoding code to one file on external storage, with
 * optional echo to logcat. initLogFile must run first: it picks the level, creates the folder and
 * file, opens the shared FileWriter, and writes a header of device details built by
 * collectDeviceInfo. Each level method then checks its level against mLogLevel and passes the text
 * to printLog, which appends it to that writer. Until a writer exists, file output is silently
 * dropped, but logcat output still happens.
 */
package com.netease.transcoding.util;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.device.DeviceInfo;

import com.netease.vcloud.video.AbstractLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared through instance(), but the public constructor also allows separate loggers, each with
 * its own writer and level.
 */
public class LogUtil implements AbstractLog.VcloudLog {

    /**
     * Opened once in append mode by initLogFile and never replaced afterwards, so every later
     * write goes to that first file.
     */
    public FileWriter mWriter;

    public final static String TAG = "Transcode";

    /**
     * Static, so it switches verbose, info and debug logcat echo, and echo of errors that carry a
     * throwable, for every logger at once.
     */
    public static boolean debug = false;

    /**
     * Names the file to the second, so two files started in the same second get the same name.
     */
    public DateFormat formatter_file_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);

    public DateFormat formatter_log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Filtering compares ordinals, so a method writes only when this level's ordinal is at least
     * its own; the default WARN (1) lets only warning (1) and error (0) lines reach the file.
     */
    public LogLevel mLogLevel = LogLevel.WARN;

    /**
     * Order matters: ordinal runs from 0 for ERROR to 4 for INFO, so INFO is the most verbose
     * setting, not DETAIL.
     */
    public enum LogLevel {
        ERROR,
        WARN,
        DEBUG,
        DETAIL,
        INFO,
    }

    public LogUtil()
    {

    }

    /**
     * The holder class is loaded on the first instance() call, which creates the shared logger
     * lazily.
     */
    private static class SingletonHolder {
        public static LogUtil INSTANCE = new LogUtil();
    }

    public static LogUtil instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * init log file.
     * call it somewhere before use it.
     */
    public void initLogFile(Context context, LogLevel level) {
        // Once a writer exists, later calls change nothing, including the level. Without a context
        // there is no file to name, and the caller's own checks then report the failure.
        if (mWriter != null || context == null) {
            return;
        }

        // A null level keeps the current setting, which starts as WARN.
        if (level != null) {
            this.mLogLevel = level;
        }

        String datetime = formatter_file_name.format(new Date());
        // Dots in the package name become folders, so a package a.b gives
        // "<external>/Netease/Transcode/a/b/".
        String path = Environment.getExternalStorageDirectory().getPath() + "/Netease/" + TAG + "/" + context.getPackageName().replace(".", "/") + "/";
        File folder = new File(path);
        // create directory
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // file name
        String filename = "log_android_" + TAG.toLowerCase() + "_" + datetime + ".log";
        String fullpath = path + filename;

        boolean flag = false;
        try {
            File file = new File(fullpath);
            // An existing file with this name is left alone and no writer is opened, so logging to
            // file stays off.
            if (file.exists())
                return;

            flag = file.createNewFile();
            // The writer is opened even if createNewFile returned false, but then the header below
            // is skipped.
            mWriter = new FileWriter(fullpath, true);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        if (!flag) {
            return;
        }

        try {
            String text = collectDeviceInfo(context);
            mWriter.write(text);
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 收集设备参数信息
     *
     * @param context
     */
    private String collectDeviceInfo(Context context) {
        // Each field is appended as it is read, so an exception part way keeps the lines before it
        // and drops the rest.
        StringBuilder builder = new StringBuilder();
        try {
            DeviceInfo deviceinfo = new DeviceInfo(context);
            // create time
            String createTime = formatter_log.format(new Date());
            builder.append("create_time = " + createTime + "\n");
            // brand
            String vendor = android.os.Build.MANUFACTURER;
            builder.append("vendor = " + vendor + "\n");
            // model
            String model = android.os.Build.MODEL;
            builder.append("model = " + model + "\n");
            // CPU
            String cpuAbi = android.os.Build.CPU_ABI;
            builder.append("cpuABI = " + cpuAbi + "\n");
            // os version
            String version = android.os.Build.VERSION.RELEASE;
            builder.append("osVersion = " + version + "\n");
            // device id
            String device_id;
            // The telephony service is fetched and stored on the DeviceInfo, then read back for
            // the device id check.
            deviceinfo.telephonyManager = deviceinfo.getTelephonyManager();
            TelephonyManager deviceTm = deviceinfo.telephonyManager;
            if (deviceTm != null) {
                try {
                    String tmDevice = deviceTm.getDeviceId();
                    // A null id, or one that starts with "0000", is replaced by the id DeviceInfo
                    // computes; a thrown exception (for example a missing permission) takes the
                    // same fallback.
                    if (tmDevice != null && !tmDevice.startsWith("0000")) {
                        device_id = tmDevice;
                    } else {
                        device_id = deviceinfo.getDeviceId();
                    }
                } catch (Exception e) {
                    device_id = deviceinfo.getDeviceId();
                }
            } else {
                device_id = deviceinfo.getDeviceId();
            }
            builder.append("device_id = " + device_id + "\n");
            // network
            String network = deviceinfo.getNetworkTypeName();
            builder.append("network = " + network + "\n");
            // ISP
            String isp = null;
            TelephonyManager tm = deviceinfo.getTelephonyManager();
            if (tm != null) {
                try {
                    String imsi = deviceinfo.getTelephonyManager().getSubscriberId();
                    // The subscriber id is matched by prefix. An id that matches no prefix leaves
                    // isp null, and string concatenation then writes "null", the same text the
                    // failure branches set.
                    if (imsi != null && !imsi.equals("")) {
                        if (imsi.startsWith("46000")) {
                            isp = "中国移动";
                        } else if (imsi.startsWith("46002")) {
                            isp = "中国移动";
                        } else if (imsi.startsWith("46001")) {
                            isp = "中国联通";
                        } else if (imsi.startsWith("46003")) {
                            isp = "中国电信";
                        } else if (imsi.startsWith("46011")) {
                            isp = "中国电信";
                        }
                    }
                } catch (Exception e) {
                    isp = "null";
                }
            } else {
                isp = "null";
            }

            builder.append("isp = " + isp + "\n");

            // SDK version
            builder.append("sdk_version = v2.5.5\n");
            // file split
            builder.append("\r\n");
        } catch (Exception ex) {
            // keep whatever was collected so far
        }

        return builder.toString();
    }

    /**
     * private log to write file.
     **/
    private synchronized void printLog(String log, String mark, Throwable e, String filename) {
        // Without mounted external storage the line goes to standard output as a notice and is not
        // written.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            System.out.println("writeLogToFile not ready");
            return;
        }

        String datatime = formatter_log.format(new Date());

        long threadId = Thread.currentThread().getId();

        String logtxt = "[" + mark + "] " + datatime + " " + threadId + "/" + filename + ": " + log + "\n";
        // With a throwable the line is only the message plus stack trace, without the mark, time,
        // thread or tag.
        if (e != null) {
            logtxt = log + "\n" + Log.getStackTraceString(e) + "\n";
        }
        // The flush after each write puts the line on disk at once, at the cost of one flush per
        // call.
        if (mWriter != null) {
            try {
                mWriter.write(logtxt);
                mWriter.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void v(String tag, String msg) {
        // Reaches the file only at DETAIL (3) or INFO (4).
        if (mLogLevel.ordinal() >= LogLevel.DETAIL.ordinal()) {
            printLog(msg, "detail", null, tag);
        }
        if (debug) {
            Log.v(TAG + "_" + tag, msg);
        }
    }

    public void i(String tag, String msg, boolean forceLogcat) {
        // The dashes mark the message as a section header; file output needs the INFO level, while
        // logcat depends only on forceLogcat.
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog("------------ " + msg + " ------------", "info", null, tag);
        }
        if (forceLogcat) {
            Log.i(TAG + "_" + tag, "------------ " + msg + " ------------");
        }
    }

    public void i(String tag, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
            printLog(msg, "info", null, tag);
        }
        if (debug) {
            Log.i(TAG + "_" + tag, msg);
        }

    }

    public void d(String tag, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.DEBUG.ordinal()) {
            printLog(msg, "debug", null, tag);
        }
        if (debug) {
            Log.d(TAG + "_" + tag, msg);
        }
    }

    public void w(String tag, String msg) {
        //warn 普通也会输出
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(msg, "warning", null, tag);
        }
        // Warnings always go to logcat, whatever the level or the debug flag.
        Log.w(TAG + "_" + tag, msg);
    }

    public void w(String tag, String msg, Throwable e) {
        if (mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
            printLog(msg, "warning", e, tag);
        }
        // A warning that carries a throwable is echoed to logcat at error priority.
        Log.e(TAG + "_" + tag, msg, e);
    }

    public void e(String tag, String msg) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", null, tag);
        }
        // Errors with no throwable always go to logcat; the forceLogcat overload below leaves that
        // choice to the caller.
        Log.e(TAG + "_" + tag, msg);
    }

    public void e(String tag, String msg, boolean forceLogcat) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", null, tag);
        }
        if (forceLogcat) {
            Log.e(TAG + "_" + tag, msg);
        }
    }

    public void e(String tag, String msg, Throwable e) {
        if (mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
            printLog(msg, "error", e, tag);
        }
        // Unlike e(tag, msg), an error that carries a throwable reaches logcat only when debug is
        // set.
        if (debug) {
            Log.e(TAG + "_" + tag, msg, e);
        }
    }


}
