/*
 * A data holder for an upgrade check result. It carries the status code and message, full-APK and
 * patch download details (URL, MD5, size as text and bytes), local paths, prepared flags, version
 * data and game box display fields. The fields are protected and filled elsewhere, then read
 * through accessors; the constants name the status codes and the two upgrade types.
 */
package cn.m4399.operate;

public class UpgradeInfo {

    /**
     * Status values are compared against code().
     */
    public static final int STATUS_AUTO_CHECK_ONLY = 199;
    public static final int STATUS_NEED_UPGRADE = 200;
    public static final int STATUS_UP_TO_DATE = 10501;/*已经是最新版本*/
    public static final int STATUS_SERVICE_DISABLED = 610;/*服务未开启*/

    /**
     * upgradeSize tests the literal 1, which equals UPGRADE_TYPE_PATCH.
     */
    public static final int UPGRADE_TYPE_APK = 0;
    public static final int UPGRADE_TYPE_PATCH = 1;

    protected int code;
    protected String message;
    protected long dateline;
    protected boolean compel;
    protected String apkMd5;
    /**
     * The size is kept both as text and as a byte count in apkSizeByte; the patch fields below
     * follow the same pattern.
     */
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;
    protected String patchMd5;
    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchPath;/*合成新包地址*/
    protected String patchTempPath;/*补丁的压缩包路径*/
    protected String apkPath;/*全量下载路径*/
    protected String apkName;
    /**
     * Either flag makes havePreparedFile true.
     */
    protected boolean apkPrepared;
    protected boolean patchPrepared;
    protected String tempFilePath;/*整体有效目录*/
    protected int upgradeType;
    protected String id;
    protected String apkPackage;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;


    protected String apkVersionName;
    protected int apkVersionCode;
    protected String upgradeMsg;

    /*the following is for gamebox*/
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;
    protected String title;
    protected String wapUrl;


    /**
     * Every field keeps its Java default until it is set elsewhere.
     */
    public UpgradeInfo() {
    }

    /**
     * 获取返回码。
     *
     * @return int. 返回码。
     */
    public int code() {
        return code;
    }

    /**
     * 获取描述信息。
     *
     * @return String. 描述信息。
     * <p><b>说明</b><br>
     * 返回码和描述信息，是开发者判断接口调用结果和调试的预留信息；
     * 返回码用来判断接口调用状态，比如是可用 / 不可用。</p>
     */
    public String message() {
        return message;
    }

    public long dateline() {
        return dateline;
    }

    /**
     * 是否为强制升级。
     *
     * @return true: 需要强制升级；
     * false: 不需要强制升级。
     */
    public boolean isCompel() {
        return compel;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public String apkSize() {
        return apkSize;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String patchMd5() {
        return patchMd5;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String patchSize() {
        return patchSize;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    public String tempFilePath() {
        return tempFilePath;
    }

    public int upgradeType() {
        return upgradeType;
    }

    public String apkVersionName() {
        return apkVersionName;
    }

    public int apkVersionCode() {
        return apkVersionCode;
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    public float upgradeSize() {
        // A patch upgrade reports the patch byte count, and any other type reports the full APK
        // count. Example: type 1 with 2048 patch bytes gives 2048.0f.
        return upgradeType == 1 ? (float) patchSizeByte : apkSizeByte;
    }

    public boolean havePreparedFile() {
        return apkPrepared || patchPrepared;
    }

    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public String wapUrl() {
        return wapUrl;
    }

}
