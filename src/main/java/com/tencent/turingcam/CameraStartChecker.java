/*
 * A camera feature of type "4" that marks preview frames with a configured key and records what
 * later frames carry. evaluate must run first: it resets frameIndex, reads the key and frame
 * limit, reads an int from the camera by reflection, and reports its result code through
 * StatReporter. applyFeature then runs once per frame. Its first call writes the key over the
 * start of a copy of the frame and passes that copy to a camera method by reflection. Later frames
 * are captured as RecordItems in settings.records until the limit is passed.
 */
package com.tencent.turingcam;

import android.hardware.Camera;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 摄像头启动时的Checker
 */
public class CameraStartChecker extends CameraFeature {
    /**
     * 传入的key
     */
    private String key;
    /**
     * 最多录制的帧数
     */
    private int maxFrames;
    /**
     * 通过反射获取的相机参数
     */
    private int cameraParam;
    /**
     * 帧索引
     */
    private int frameIndex = -1;
    /**
     * 反射调用相机方法成功的时间
     */
    private long lastCallTime = 0;

    /**
     * Both reflective method names are resolved once, when the class loads.
     */
    private static final String paramGetterName = Base64XteaUtil.decodeText("");
    private static final String invokeMethodName = Base64XteaUtil.decodeText("");

    public CameraStartChecker() {
        super("4");
    }

    @Override
    public long evaluate(CheckConfig.CheckBuilder checkBuilder) {
        frameIndex = -1;
        key = checkBuilder.getKey();
        maxFrames = checkBuilder.getInt(5);

        Camera c = checkBuilder.getCamera();
        //反射获取相机参数
        ReflectUtil.ReflectResult reflectResult = new ReflectUtil.ReflectResult();
        if (!ReflectUtil.invokeGetter(c, paramGetterName, reflectResult)) {
            StatReporter.getInstance().report("checker_start_codes", getType(), String.valueOf(-1001L));
            return -1001L;
        }

        cameraParam = (int) reflectResult.get();

        //如果单项验证没有通过
        if (c == null || TextUtils.isEmpty(key)) {
            StatReporter.getInstance().report("checker_start_codes", getType(), String.valueOf(-1001L));
            return -1001L;
        }
        StatReporter.getInstance().report("checker_start_codes", getType(), String.valueOf(0L));
        return 0L;
    }

    /**
     * Returning true ends this feature's frame handling; false asks for more frames. The first
     * call ends at once if the reflective call fails.
     */
    @Override
    public boolean applyFeature(CameraFeatureResult preRes, Camera cam, CameraSettings settings) {
        if (frameIndex < 0) {
            //首次调用：将key覆盖写入帧数据的开头
            byte[] payload = preRes.payload;
            byte[] keyBytes = key.getBytes();
            // The payload is copied so the caller's frame is not altered. A key longer than the
            // payload makes arraycopy throw, and this branch has no catch.
            byte[] flushParam = new byte[payload.length];
            System.arraycopy(payload, 0, flushParam, 0, payload.length);
            System.arraycopy(keyBytes, 0, flushParam, 0, keyBytes.length);
            //反射调用相机方法，参数依次为相机的弱引用、cameraParam、0、0和写入key后的帧数据
            WeakReference<Camera> weakY = new WeakReference<>(cam);
            Class<?>[] argsType = new Class<?>[]{Object.class, int.class, int.class, int.class, Object.class};
            Object[] args = new Object[]{weakY, cameraParam, 0, 0, flushParam};
            boolean result = ReflectUtil.invokeMethod(cam, invokeMethodName, argsType, args);
            if (!result) {
                return true;
            }
            lastCallTime = System.currentTimeMillis();
            ++frameIndex;
            return false;
        }
        try {
            // Frames whose durationMs is below the wall-clock time of the reflective call are
            // skipped without advancing frameIndex.
            if (lastCallTime > preRes.durationMs) {
                //帧早于反射调用的时间，跳过
                return false;
            }
            // 取出帧数据开头与key等长的部分
            byte[] check = new byte[key.getBytes().length];
            System.arraycopy(preRes.payload, 0, check, 0, check.length);

            //保存结果
            RecordItem recordStructure = new RecordItem();
            recordStructure.name = getType();
            recordStructure.code = frameIndex;
            recordStructure.data = check;
            settings.records.add(recordStructure);
            Arrays.equals(check, key.getBytes());
            ++frameIndex;
            //超过最大帧数后结束录制
            if (frameIndex > maxFrames) {
                return true;
            }
            return false;
        } catch (Throwable e2) {
            return false;
        }
    }
}
