package com.netease.transcoding.image.mosaic;

public class MosaicUtil {

    /**
     * MOSAIC paints the mosaic where the finger moves; ERASER wipes it back to the background.
     */
    public enum MosaicMode {
        MOSAIC,
        ERASER
    }
}
