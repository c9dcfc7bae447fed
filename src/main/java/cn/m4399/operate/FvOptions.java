/*
 * Holds face-verification display options with defaults: a Chinese language key, white colour, no
 * video recording and no voice prompt. Each setter stores its value as given and returns this so
 * calls can be chained, and toString prints all four fields.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class FvOptions {
    /**
     * <ul>
     * <li>{@link #language}: 人脸识别文字显示的语言</li>
     * <li>{@link #color}: 人脸识别界面的颜色</li>
     * <li>{@link #isRecordVideo}: 是否录制认证视频</li>
     * <li>{@link #isPlayVoice}: 是否开启提示语音</li>
     * </ul>
     */
    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";

    public FvOptions setLanguage(String language) {
        this.language = language;
        return this;
    }

    public FvOptions setColor(String color) {
        this.color = color;
        return this;
    }

    public FvOptions setRecordVideo(boolean recordVideo) {
        isRecordVideo = recordVideo;
        return this;
    }

    public FvOptions setPlayVoice(boolean playVoice) {
        isPlayVoice = playVoice;
        return this;
    }

    /**
     * These initializers run before any constructor body even though they are declared after the
     * setters, so both flags start false.
     */
    public boolean isRecordVideo = false;
    public boolean isPlayVoice = false;

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FvOptions{");
        sb.append(", language='").append(language).append('\'');
        sb.append(", color='").append(color).append('\'');
        sb.append(", isRecordVideo=").append(isRecordVideo);
        sb.append(", isPlayVoice=").append(isPlayVoice);
        sb.append('}');
        return sb.toString();
    }
}
