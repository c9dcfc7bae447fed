// Stand-in for Turing's camera check settings (com.tencent.turingcam.CheckConfig), not in this tree.
package com.tencent.turingcam;

import android.hardware.Camera;

import java.util.Map;

public class CheckConfig {
    public static class CheckBuilder {
        private final String key;
        private final Camera camera;
        private final Map<Integer, Integer> values;

        public CheckBuilder(String key, Camera camera, Map<Integer, Integer> values) {
            this.key = key;
            this.camera = camera;
            this.values = values;
        }

        public String getKey() {
            return key;
        }

        public Camera getCamera() {
            return camera;
        }

        public int getInt(int id) {
            Integer value = values.get(id);
            return value == null ? 0 : value;
        }
    }
}
