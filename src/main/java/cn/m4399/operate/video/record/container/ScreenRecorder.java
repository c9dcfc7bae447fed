/*
 * Records the screen to an MPEG-4 file with MediaRecorder, fed by a MediaProjection virtual
 * display. The constructor fixes the short side of the video from the OS level and scales the long
 * side to the real screen ratio. chooseVideoSize then fits that size, and the frame rate, to an
 * H.264 encoder's limits. Callers set the output path, call startRecording with a projection, and
 * later call stopRecording, which releases the display and then the recorder.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.WindowManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    /**
     * The target frame rate and the reference rate in the bitrate formula; the chosen fps never
     * goes above it.
     */
    private static final int FRAME_RATE = 30;

    /**
     * Multiplier applied to the pixel count in the bitrate formula of startRecording.
     */
    private static final int BITRATE_FACTOR = 6;

    private final int dpi;
    private final int[] videoSize;

    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String outputPath;

    public ScreenRecorder(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the ratio matches the full screen.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        int standardSize = 720;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            standardSize = 480;
        }
        int width, height;
        // Portrait example on Android P or later, with a 1080×2340 screen: width 720 and height
        // 2340/1080×720 = 1560.
        if (metrics.heightPixels > metrics.widthPixels) {
            width = standardSize;
            height = (int) ((float) metrics.heightPixels / metrics.widthPixels * standardSize);
        } else {
            width = (int) ((float) metrics.widthPixels / metrics.heightPixels * standardSize);
            height = standardSize;
        }
        videoSize = chooseVideoSize(width, height);
    }

    /**
     * Returns {width, height, fps}. The first H.264 codec that supports the aligned size wins at
     * once. Otherwise it keeps the codec with the largest max-to-expected ratio, capped at 1.0,
     * and scales down to fit that codec.
     */
    private int[] chooseVideoSize(int expectedWidth, int expectedHeight) {
        int fps = FRAME_RATE;
        MediaCodecInfo.VideoCapabilities candidate = null;
        double scale = 0.;
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }
                MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (caps == null || caps.getVideoCapabilities() == null) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

                int maxWidth = videoCaps.getSupportedWidths().getUpper();
                int maxHeight = videoCaps.getSupportedHeights().getUpper();

                int width = expectedWidth;
                int height = expectedHeight;
                // Rounds down to the codec's alignment. For example, 1560 with alignment 16
                // becomes 1552.
                if (expectedWidth % videoCaps.getWidthAlignment() != 0) {
                    width = expectedWidth - (expectedWidth % videoCaps.getWidthAlignment());
                }
                if (expectedHeight % videoCaps.getHeightAlignment() != 0) {
                    height = expectedHeight - (expectedHeight % videoCaps.getHeightAlignment());
                }

                if (maxWidth >= width && maxHeight >= height &&
                        videoCaps.isSizeSupported(width, height)) {
                    fps = Math.min(fps, videoCaps.getSupportedFrameRatesFor(width, height).getUpper().intValue());
                    return new int[]{width, height, fps};
                } else {
                    // The smaller of the two axis ratios keeps both dimensions within this codec's
                    // upper limits.
                    double value = Math.min((double) maxWidth / (double) expectedWidth, (double) maxHeight / (double) expectedHeight);
                    if (value > scale) {
                        candidate = videoCaps;
                        scale = Math.min(1.0, value);
                    }
                }
            }
        }
        // If no H.264 codec exists, scale stays 0, so the result is 0×0 at 30 fps.
        int width = (int) (scale * expectedWidth);
        int height = (int) (scale * expectedHeight);
        if (candidate != null) {
            if (width % candidate.getWidthAlignment() != 0) {
                width = width - (width % candidate.getWidthAlignment());
            }
            if (height % candidate.getHeightAlignment() != 0) {
                height = height - (height % candidate.getHeightAlignment());
            }
            fps = Math.min(fps, candidate.getSupportedFrameRatesFor(width, height).getUpper().intValue());
        }
        return new int[]{width, height, fps};
    }

    /**
     * Must be called before startRecording, which passes outputPath to setOutputFile.
     */
    ScreenRecorder setOutputPath(String filePath) {
        this.outputPath = filePath;
        return this;
    }

    /**
     * Calls follow MediaRecorder's required order: sources, then output format, then file, size
     * and encoders, then prepare. The audio source and encoder are set only when the voice setting
     * is on.
     */
    ScreenRecorder startRecording(MediaProjection mediaProjection) {
        boolean shouldGetAudio = RecordSettings.isVoiceOn();

        recorder = new MediaRecorder();
        if (shouldGetAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (shouldGetAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Example: 720×1552 at 30 fps gives 720×1552×30/30×6 = 6,704,640 bits per second. A lower
        // fps scales the rate down in proportion.
        int bitRate = videoSize[0] * videoSize[1] * videoSize[2] / FRAME_RATE * BITRATE_FACTOR;
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(videoSize[2]);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            throw new IllegalStateException(e);
        }

        // Created after prepare because the recorder's input surface is only available from that
        // point. The display mirrors the screen at the chosen size and the screen's dpi.
        virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder", videoSize[0], videoSize[1], dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null
        );
        return this;
    }

    void stopRecording() {
        // The display is detached and released before the recorder stops, so no frames reach a
        // stopped recorder. Clearing each field makes repeated calls do nothing.
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws if no valid data was recorded. That error is only
                // printed, so release still runs.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
