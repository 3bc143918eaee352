/*
 * Stand-in for the camera factory of NetEase's vcloud capture library, which is not available
 * here. It makes the camera stand-in of this folder.
 */
package com.netease.vcloud.video.capture;

public class VideoCapturerFactory {

    public static CameraVideoCapturer createCameraCapturer(boolean frontCamera,
                                                           CameraVideoCapturer.CameraEventsHandler eventsHandler,
                                                           boolean textureMode) {
        return new CameraVideoCapturer(frontCamera, eventsHandler, textureMode);
    }
}
