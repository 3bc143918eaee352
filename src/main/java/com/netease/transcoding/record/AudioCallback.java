package com.netease.transcoding.record;

/**
 * 音频采集数据回调
 */
public interface AudioCallback {
    /**
     * @param data 采集的PCM数据，回调中的修改会被录制
     * @param length 有效数据长度
     */
    void onAudioCapture(byte[] data, int length, int sampleRate, int bits, int bytesPerSample);
}
