/*
 * Checks the licence gate from outside the SDK packages. With the shared verified flag cleared,
 * init on the transcoding API and on the image editor returns false. Snapshot, transcode and
 * reverse each return VERIFY_FAILED, and crop returns null with error code 1. The requests carry
 * input and output paths, so the refusal is expected even for otherwise complete parameters.
 */
package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.transcoding.TranscodingAPI;
import com.netease.transcoding.image.ImageEditer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    @Test
    public void aRefusedKeyKeepsTheEntryPointsClosed() {
        // The flag sits in a process-wide holder that other tests set to true, so it is cleared
        // first to make the refusal independent of test order.
        VerifyManager.Holder.INSTANCE.verified = false;
        Context context = RuntimeEnvironment.getApplication();
        TranscodingAPI api = TranscodingAPI.getInstance();
        // Any key is refused while the flag is false; every call below is made after this failed
        // init.
        assertFalse(api.init(context, "any key"));

        TranscodingAPI.SnapshotPara snapshot = new TranscodingAPI.SnapshotPara();
        snapshot.setFilePath("/sdcard/in.mp4");
        assertEquals(TranscodingAPI.VERIFY_FAILED, api.snapShot(snapshot));
        TranscodingAPI.TranSource source = new TranscodingAPI.TranSource();
        source.setFilePaths(new String[]{"/sdcard/in.mp4"});
        TranscodingAPI.TranOut out = new TranscodingAPI.TranOut();
        out.setFilePath("/sdcard/out.mp4");
        TranscodingAPI.TranscodePara para = new TranscodingAPI.TranscodePara();
        para.setSource(source);
        para.setOut(out);
        assertEquals(TranscodingAPI.VERIFY_FAILED, api.VODProcess(para));
        TranscodingAPI.VideoReversePara reverse = new TranscodingAPI.VideoReversePara();
        reverse.setFileInPath("/sdcard/in.mp4");
        reverse.setFileOutPath("/sdcard/out.mp4");
        assertEquals(TranscodingAPI.VERIFY_FAILED, api.videoReverse(reverse));

        // The image editor is a separate singleton with its own init, and it is refused in the
        // same way.
        ImageEditer editer = ImageEditer.getInstance();
        assertFalse(editer.init(context, "any key"));
        // crop reports failure only through its null result; the reason is read afterwards from
        // getLastErrorCode, which holds 1 after this refusal.
        assertNull(editer.crop(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 0, 0, 50, 50));
        assertEquals(1, editer.getLastErrorCode());
    }
}
