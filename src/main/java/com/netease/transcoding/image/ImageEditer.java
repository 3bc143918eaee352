/*
 * Declares the abstract image-editing facade: SDK setup and teardown, a filter session that works
 * on a bitmap with a NeteaseView and returns the filtered bitmap, watermark and crop helpers, and
 * a mosaic session bound to a MosaicView. getInstance returns one shared ImageEditerImpl, so every
 * caller works on the same object and its state. The filter and mosaic groups each pair an init
 * method with an unInit method, and initFilter reports its outcome as an int status code.
 */
package com.netease.transcoding.image;

import app.image.ImageEditerImpl;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.transcoding.image.mosaic.MosaicView;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.Locale;

public abstract class ImageEditer {
    /**
     * The holder class is loaded only when getInstance first touches it, so the instance is built
     * lazily, and JVM class initialization creates exactly one even with concurrent first calls.
     */
    private static class SingletonHolder {
        public static ImageEditerImpl instance = new ImageEditerImpl();
    }

    /**
     * Each call returns the same object, typed as the abstract class.
     */
    public static ImageEditer getInstance() {
        return SingletonHolder.instance;
    }

    public static class ImageFilterParam {
        //滤镜类型
        public VideoEffect.FilterType filterType;
        //滤镜强度
        public float filterStrength;
        //美颜强度
        public int beautyLevel;

        @Override
        public String toString() {
            // Formats with the default locale, so the decimal separator can differ by device; a
            // strength of 0.5 prints as 0.50 where the separator is a period.
            return String.format(Locale.getDefault(), "filterType = %s, filterStrength = %.02f, beautyLevel = %d", filterType, filterStrength, beautyLevel);
        }
    }

    /******************************* common interfaces begin *******************************/
    //初始化SDK，返回是否成功
    public abstract boolean init(Context context, String license);

    //获取SDK版本
    public String getVerison() {
        return "v2.5.5";
    }

    //取消初始化
    public abstract void unInit();
    /******************************* common interfaces end *******************************/


    /******************************* filter interfaces begin *******************************/
    public static final int SUCCESS = 0;                //成功
    /**
     * Status codes for initFilter, where SUCCESS is 0 and each other value names a failure.
     */
    public static final int VERIFY_FAILED = 1;          //校验失败
    public static final int UNINITIALIZED  = 2;         //未初始化
    public static final int ILLEGAL_PARAMETERS = 3;     //非法参数

    //滤镜初始化，初始化成功接口返回0，其他返回值参考上面的定义
    public abstract int initFilter(Bitmap bitmap, ImageFilterParam filterParam, NeteaseView surfaceView);

    //设置滤镜类型，为filterParam初始化时的参数变体
    public abstract boolean setFilterType(VideoEffect.FilterType filterType);

    //设置滤镜强度，为filterParam初始化时的参数变体
    public abstract boolean setFilterStrength(float filterStrength);

    //设置美颜强度，为filterParam初始化时的参数变体
    public abstract boolean setBeautyLevel(int beautyLevel);

    //获得滤镜处理后的bitmap
    public abstract Bitmap getFilterBitmap();

    //取消初始化
    public abstract void unInitFilter();
    /******************************* filter interfaces end *******************************/

    //图片加水印
    public abstract Bitmap addWaterMark(Bitmap originalBitmap, Bitmap waterMarkBitmap, VideoEffect.Rect rect, int marginX, int marginY);

    //裁剪图片
    public abstract Bitmap crop(Bitmap bitmap, int x, int y, int width, int height);

    /******************************* mosaic interfaces begin *******************************/
    public enum MosaicType {
        BASE,
        GLASS,
        CUSTOM
    }

    //马赛克初始化，blurLevel为马赛克的密度
    public abstract int initMosaic(MosaicView mosaicView, Bitmap bitmap, int blurLevel);

    //设置交互模式
    public abstract void setMosaicMode(boolean touch);

    //设置马赛克模式
    public abstract void setMosaicType(MosaicType type, Bitmap bitmap);

    //设置马赛克大小
    public abstract void setMosaicSize(int size);

    //获得马赛克后的bitmap
    public abstract Bitmap getMosaicBitmap();

    //取消初始化
    public abstract void unInitMosaic();
    /******************************* mosaic interfaces end *******************************/

    //获取最近一次的错误码
    public abstract int getLastErrorCode();
}
