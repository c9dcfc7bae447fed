// The device's screen capture, for the example host and the tests: the projection token the capture dialog hands
// back, an H.264 encoder in the codec list, and the recorder (Robolectric's MediaRecorder shadow, loaded for both
// through robolectric.properties) that writes at stop a video of the recorded length at the path it was given; and
// the time a frame of the recording's floating window takes on the device.
package example;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

public class CaptureDevice {
    static {
        // The SDK registers no MediaProjection.Callback, which Android 14 demands of apps targeting 34 as this one does
        // (MEDIAPROJECTION_REQUIRES_CALLBACK): the change is off for the app, as `am compat disable` sets a test device.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    }

    /** The capture dialog's data on "start now": the system's projection token; the encoder is listed from then on. */
    public static Intent grant() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        Bundle data = new Bundle();
        data.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return new Intent().putExtras(data);
    }

    /** A video of this length at path, read by the media shadows as a device's MediaMetadataRetriever would read it. */
    public static void video(String path, long millis) {
        new File(path).getParentFile().mkdirs();
        try {
            new FileOutputStream(path).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    /** The system's projection behind the token: started by the app's MediaProjection, valid until stopped. */
    static class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;

        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        public void stop() throws RemoteException {
            if (callback != null) {
                callback.onStop();
            }
            callback = null;
        }

        public boolean canProjectAudio() {
            return true;
        }

        public boolean canProjectVideo() {
            return true;
        }

        public boolean canProjectSecureVideo() {
            return false;
        }

        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        public void registerCallback(IMediaProjectionCallback callback) {
        }

        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        public int getTaskId() {
            return -1;
        }

        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        public void setTaskId(int taskId) {
        }

        public boolean isValid() {
            return callback != null;
        }

        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    /** Robolectric's recorder, which also pauses and resumes, and at stop writes what it recorded to its output path. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /** The uptime the current run began at (-1 while paused), and the millis recorded before it. */
        private long since = -1, recorded;

        @Implementation
        protected void start() {
            super.start();
            since = SystemClock.uptimeMillis();
            recorded = 0;
        }

        @Implementation
        protected void pause() {
            recorded += SystemClock.uptimeMillis() - since;
            since = -1;
        }

        @Implementation
        protected void resume() {
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop called in state " + getState());
            }
            super.stop();
            video(getOutputPath(), recorded + (since < 0 ? 0 : SystemClock.uptimeMillis() - since));
        }
    }

    /**
     * Robolectric's clock stands still while the main thread works, a device's does not: a Scroller whose frames
     * repost themselves at once (the floating timer snapping to the screen's edge) would never end. Here each frame
     * takes 1 ms.
     */
    @Implements(Scroller.class)
    public static class Frames {
        @RealObject
        Scroller real;

        @Implementation
        protected boolean computeScrollOffset() {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            return reflector(ScrollerReflector.class, real).computeScrollOffset();
        }

        @ForType(Scroller.class)
        interface ScrollerReflector {
            @Direct
            boolean computeScrollOffset();
        }
    }
}
