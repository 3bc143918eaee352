/*
 * Stand-in for the factory of NetEase's vcloud effect engine, which is not available here. It
 * hands out the VideoEffect stand-in of this folder.
 */
package com.netease.vcloud.video.effect;

public class VideoEffectFactory {

    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
