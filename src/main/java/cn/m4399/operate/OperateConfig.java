/*
 * Holds the game's SDK settings, filled in through Builder and read through the getters. A value
 * the builder never sets keeps its field's default: empty game key, landscape, debug and cloud
 * off, notch and check on.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * The game's settings for the SDK, made with {@link Builder}.
 */
public class OperateConfig {
    private String gameKey = "";
    /**
     * Takes any ActivityInfo screen orientation constant. isPortrait counts only the four portrait
     * variants as portrait, so SCREEN_ORIENTATION_SENSOR, for example, counts as not portrait.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private boolean debugEnabled;
    private boolean forCloud;
    private boolean compatNotch = true;
    private boolean checkEnable = true;

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    /**
     * The float ball's logo; its ordinal picks the logo drawables.
     */
    public PopWinPosition getPopWinPosition() {
        // Returns ONE whatever the builder was given, because no setter touches this value.
        return PopWinPosition.ONE;
    }

    /**
     * The edge the float ball starts at: 0 left, 1 bottom, 2 right, 3 top; -1 the default place.
     */
    public int getPopLogoStyle() {
        // Returns -1, the default place, for every config.
        return -1;
    }

    public enum PopWinPosition {
        ONE, TWO, THREE, FOUR
    }

    @Override
    public String toString() {
        return "OperateConfig{gameKey='" + gameKey + "', orientation=" + orientation
                + ", debugEnabled=" + debugEnabled + ", forCloud=" + forCloud
                + ", compatNotch=" + compatNotch + ", checkEnable=" + checkEnable + '}';
    }

    public static class Builder {
        /**
         * build hands back this same instance, so a setter called after build still changes the
         * config already returned, and one builder cannot produce two different configs.
         */
        private final OperateConfig config = new OperateConfig();

        public Builder(Context context) {
        }

        /**
         * Nothing checks the key: null or "" is stored as given, and toString prints it as is.
         */
        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setForCloud(boolean forCloud) {
            config.forCloud = forCloud;
            return this;
        }

        public Builder setCompatNotch(boolean compatNotch) {
            config.compatNotch = compatNotch;
            return this;
        }

        public Builder setCheckEnable(boolean checkEnable) {
            config.checkEnable = checkEnable;
            return this;
        }

        public OperateConfig build() {
            return config;
        }
    }
}
