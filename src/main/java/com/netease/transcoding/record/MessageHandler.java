/*
 * Callback interface the app implements and passes in MediaRecordPara; handleMessage gets one of
 * the MSG_ codes below with a related data object. -1 is the verification error, 1 to 3 are start
 * errors, and 4 to 9 are completions or notices.
 */
package com.netease.transcoding.record;

/**
 * 消息回调接口
 * 在SDK初始化之前创建实现MessageHandler接口回调函数
 * 并在初始化的时候设置MessageHandler
 */

public interface MessageHandler {

    public static final int MSG_INIT_RECORD_VERIFY_ERROR = -1;

    public static final int MSG_START_RECORD_ERROR = 1;

    public static final int MSG_START_CAMERA_ERROR = 2;
    public static final int MSG_START_AUDIO_ERROR = 3;
    public static final int MSG_START_PREVIEW_FINISHED = 4;
    public static final int MSG_START_RECORD_FINISHED = 5;
    public static final int MSG_STOP_RECORD_FINISHED = 6;
    public static final int MSG_SWITCH_CAMERA_FINISHED = 7;
    public static final int MSG_CAMERA_NOT_SUPPORT_FLASH = 8;
    public static final int MSG_START_CAPTURE_FINISHED = 9;

    /**
     * 通用的回调接口，传入消息类型和相关数据，具体见上面的消息类型定义
     *
     * @param msg_type 消息类型
     * @param msg_data 消息数据
     */
    void handleMessage(int msg_type, Object msg_data);
}
