package com.netease.transcoding.record;

/**
 * 视频采集数据回调
 */
public interface VideoCallback {
    /**
     * @param data        采集的原始数据，可在回调中修改
     * @param pixelFormat 数据格式
     * @param orientation 摄像头角度
     * @return 处理后用于渲染和录制的纹理
     */
    int onVideoCapture(byte[] data, int pixelFormat, int width, int height, int orientation);
}
