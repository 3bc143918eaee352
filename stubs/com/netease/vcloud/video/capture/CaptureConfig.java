/*
 * Stand-in for the capture format of NetEase's vcloud capture library, which is not available
 * here: the size of the frames the camera delivers.
 */
package com.netease.vcloud.video.capture;

public class CaptureConfig {
    public int width;
    public int height;
    public int framerate;

    public CaptureConfig(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }
}
