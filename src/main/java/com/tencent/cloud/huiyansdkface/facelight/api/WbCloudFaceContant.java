/*
 * Gathers the string keys that name face verification inputs, options and result fields, together
 * with fixed option values such as colour modes, languages and two int tip positions.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

/**
 * Every member is public static final with a literal value, so Java inlines them into calling
 * code; after a value changes here, code that uses it must be recompiled.
 */
public class WbCloudFaceContant {
    public static final String INPUT_DATA = "inputData"; //输入数据

    public static final String SHOW_SUCCESS_PAGE = "showSuccessPage";
    public static final String SHOW_FAIL_PAGE = "showFailPage";
    //显示环境选择
    public static final String IS_SHOW_ENV_CHOOSE = "isShowEnvChoose";
    public static final String IS_SIT_ENV = "isSitEnv";
    public static final String PATH_ENV = "pathEnv";
    //是否是海外
    public static final String IS_ABROAD = "isAbroad";
    //是否横屏
    public static final String IS_LANDSCAPE = "isLandscape";

    public static final String IS_ENABLE_LOG = "isEnableLog";  //是否显示打印日志
    public static final String COLOR_MODE = "colorMode"; //配色方案风格
    public static final String VIDEO_CHECK = "videoCheck"; //是否录制视频
    public static final String VIDEO_UPLOAD = "videoUpload"; //是否上传视频
    public static final String PLAY_VOICE = "playVoice"; //录制中是否播放语音
    public static final String YT_MODEL_LOC = "ytModelLoc"; //模型放置的位置
    public static final String ENABLE_TRACK_LOG = "enableTrackLog"; //是否开启录制轨迹日志
    public static final String IS_UNI = "isUni"; //是否使用融合版本
    /**
     * Each language value below is this key followed by an underscore and a locale tag, so
     * LANGUAGE_EN is this key plus _en.
     */
    public static final String LANGUAGE = "WBFaceVerifyLanguage";
    public static final String LANGUAGE_ZH_CN = "WBFaceVerifyLanguage_zh_cn";
    public static final String LANGUAGE_ZH_HK = "WBFaceVerifyLanguage_zh_hk";
    public static final String LANGUAGE_EN = "WBFaceVerifyLanguage_en";
    public static final String LANGUAGE_ID = "WBFaceVerifyLanguage_id";
    public static final String LANGUAGE_JA = "WBFaceVerifyLanguage_ja";
    public static final String LANGUAGE_KO = "WBFaceVerifyLanguage_ko";
    public static final String LANGUAGE_TH = "WBFaceVerifyLanguage_th";
    public static final String IS_IPV6 = "isIpv6";

    //配色方案风格
    public static final String BLACK = "black";
    /**
     * Together with BLACK above, these are the colour scheme values noted beside COLOR_MODE.
     */
    public static final String WHITE = "white";
    public static final String CUSTOM = "custom";
    //前后摄像头
    public static final String SWITCH_CAM = "cameraSwitch";

    public static final String BLINK_SAFETY = "blinkSafety";

    /**
     * The constant is named for tip location, but its key string is uiType; the two ints below
     * hold its positions.
     */
    public static final String CUSTOMER_TIPS_LOC = "uiType";

    /**
     * These are ints, unlike the string option values elsewhere: top is 1 and bottom is 0.
     */
    public static final int CUSTOMER_TIPS_LOC_TOP = 1;
    public static final int CUSTOMER_TIPS_LOC_BOTTOM = 0;

    public static final String CUSTOMER_TIPS_LIVE = "customerTipsInLive";
    public static final String CUSTOMER_TIPS_UPLOAD = "customerTipsInUpload";
    public static final String CUSTOMER_LONG_TIP = "customerLongTip";
    public static final String CUSTOMER_CAM_REASON = "customerCamReason";

    public static final String IS_SIMPLE_MODE = "isSimpleMode";

    //弹窗UI的自定义
    /**
     * dialog title
     */
    public static final String DIALOG_TITLE = "dialogTitle";
    /**
     * dialog text
     */
    public static final String DIALOG_TEXT = "dialogText";
    /**
     * dialog yes
     */
    public static final String DIALOG_YES = "dialogYes";
    /**
     * dialog no
     */
    public static final String DIALOG_NO = "dialogNo";

    /**
     * ID_CARD and NONE, grouped right after this key, hold the strings idCard and none.
     */
    public static final String COMPARE_TYPE = "compareType";
    public static final String ID_CARD = "idCard";
    public static final String NONE = "none";

    /**
     * SDK录制结果：切换域名结果
     */
    public static final String DOMAIN = "domain";

    /**
     * SDK录制结果：错误码
     */
    public static final String FACE_CODE = "faceCode";


    /**
     * SDK录制结果：错误msg
     */
    public static final String FACE_MSG = "faceMsg";

    /**
     * SDK录制结果：签名
     */
    public static final String SIGN = "sign";

    /**
     * 上传录制结果文案：视频上传成功
     */
    public static final String FACE_UPLOAD_VERIFY_SUCCESS = "FACE_UPLOAD_VERIFY_SUCCESS";

    /**
     * SDK录制结果：本地检测错误
     */
    public static final String FACE_LOCAL_ERROR = "faceLocalError";

    /**
     * SDK录制结果：提示消息
     */
    public static final String SHOW_MSG = "faceShowMsg";

    /**
     * 是否需要重新录制
     */
    public static final String IS_RETRY = "isRetry";

    /**
     * 是否返回riskInfo的数据
     */
    public static final String RISK_INFO = "riskInfo";

    //录制返回参数
    public static final String FACE_RESULT_USER_IMAGE = "userImage"; //最佳帧图片
    /**
     * These result keys drop the FACE_RESULT_ prefix in their strings, so FACE_RESULT_LIVE_RATE
     * maps to liveRate.
     */
    public static final String FACE_RESULT_LIVE_RATE = "liveRate"; //真人概率
    public static final String FACE_RESULT_SIMILARITY = "similarity"; //照片比对相似度
    public static final String RETURN_VIDEO = "returnVideo"; //视频

    //加密相关
    public static final String USER_PUBLIC_KEY = "userPublicKey"; //用户提供的公钥
    /**
     * Only key names for the caller's public key and the AES IV live here, not the key or IV
     * values themselves.
     */
    public static final String USER_AES_IV = "userAESIv"; //aes的iv
}
