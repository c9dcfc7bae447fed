/*
 * Holds one upgrade response together with the local file state for that upgrade. parse fills the
 * version, apk and patch fields from the result JSON, plus the config flags when they are present.
 * isSuccess accepts the JSON only when it has code 200 and a non-empty result. prepareLocalFiles
 * must run after parse: it sets downloadDir, which getMetaFilePath and markApkReady build paths
 * from, and it picks the apk or patch path by checking local files and the md5 stored in the meta
 * file. The setters return this so they can be chained.
 */
package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlResult;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo implements ResponseParser {

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setResult(AlResult<?> result) {
        // Copies only the code and message; the result's payload is not read here.
        this.code = result.code();
        this.message = result.message();

        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    @Override
    public boolean isSuccess(int code, JSONObject content) {
        return new JsonChecker().requireEquals(200, "code")
                .requireNotEmpty("result").check(content);
    }

    @Override
    public void parse(JSONObject content) {
        // upgrade info
        this.id = content.optString("id");
        this.apkVersionName = content.optString("version");
        this.apkVersionCode = content.optInt("versioncode");
        // Server seconds become milliseconds, as java.util.Date expects: 1000 becomes 1000000.
        this.dateline = content.optLong("dateline") * 1000;
        // A missing is_compel defaults to "1", so a response without the key makes the upgrade
        // forced. Any value other than "1" makes it optional.
        this.compel = "1".equals(content.optString("is_compel", "1"));
        this.upgradeMsg = content.optString("applog");
        this.apkPackage = content.optString("packag");
        this.apkMd5 = content.optString("md5_file");
        this.apkSize = content.optString("size");
        // size and patchSize keep the display strings; the byte counts are what the dialog
        // formats.
        this.apkSizeByte = content.optLong("size_byte");
        this.apkUrl = content.optString("downurl");
        // Patch
        this.patchUrl = content.optString("patch");
        this.patchSize = content.optString("patchSize");
        this.patchSizeByte = content.optLong("patchSizeByte");
        this.patchMd5 = content.optString("patchMd5");

        JSONObject config = content.optJSONObject("config");
        // Without a config object, wapUrl and the game box flags keep the values they already had.
        if (config == null) {
            return;
        }

        // config
        this.wapUrl = config.optString("alt_url");
        // Each flag is on only when its value is exactly 1; a missing key or any other number
        // leaves it off.
        this.gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        this.gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }

    /**
     * Picks the local apk or patch file for this upgrade, named after the package,
     * and removes stale files when the md5 recorded in the meta file has changed.
     */
    void prepareLocalFiles(String downloadDir) {
        this.downloadDir = downloadDir;

        // Files are named after the package: for package a.b in directory d this gives d/a.b.apk,
        // d/a.b.apk.patch and the meta file d/a.b.meta.
        String apkFile = downloadDir + File.separator + apkPackage + ".apk";
        String patchFile
                = downloadDir + File.separator + apkPackage + ".apk.patch";

        // A valid apk wins over any patch: it selects type 0 and the apk path and leaves the meta
        // file untouched.
        apkPrepared = isValidApk(apkFile);
        if (apkPrepared) {
            // If verified apk, start to upgrade.
            upgradeType = 0;
            tempFilePath = apkFile;
        } else {
            // The meta file holds the md5 this method last recorded. A different md5 now means any
            // leftover file of the chosen kind is discarded.
            String preMd5 = FileUtils.readText(getMetaFilePath());

            // To verify if the apk supports upgrading by merging patch.
            boolean atLeastPatch = !TextUtils.isEmpty(patchUrl);
            if (atLeastPatch) {
                upgradeType = 1;
                patchPrepared = Md5Util.verifyFile(patchFile, patchMd5);
                tempFilePath = patchFile;

                // An apk that failed validation is removed whenever a patch is offered.
                FileUtils.delete(apkFile); // Always remove apk file
                // Example: the meta file holds an older patch md5 and the server sends a new one,
                // so the patch file is deleted and the new md5 recorded. With a matching md5, the
                // existing patch file is kept.
                if (!patchMd5.equals(preMd5)) {
                    FileUtils.delete(patchFile);
                    FileUtils.writeText(getMetaFilePath(), patchMd5);
                }
            } else { // If the md5 info changed, delete the history files.
                upgradeType = 0;
                FileUtils.delete(patchFile); // Always remove patch file
                tempFilePath = apkFile;
                // Same rule for a full download: a changed apk md5 deletes the local apk and
                // records the new md5 in the meta file.
                if (!apkMd5.equals(preMd5)) {
                    FileUtils.delete(apkFile);
                    FileUtils.writeText(getMetaFilePath(), apkMd5);
                }
            }

        }
    }

    void markPatchReady() {
        // Marks the file the chosen type downloads: the patch for type 1, the apk otherwise.
        if (upgradeType == 1) {
            patchPrepared = true;
        } else {
            apkPrepared = true;
        }
    }

    void markApkReady() {
        // Points tempFilePath back at the apk, which the patch path had set to the patch file.
        apkPrepared = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getMetaFilePath() {
        // Builds on the downloadDir set by prepareLocalFiles.
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    public boolean isOk() {
        return code == 200;
    }

    /**
     * Valid only if the file exists, parses as a package with the expected apkVersionCode, and
     * matches apkMd5.
     */
    boolean isValidApk(String localApk) {
        File apkFile = new File(localApk);
        if (apkFile.exists()) {
            PackageInfo apkInfo = AppContext.getContext().getPackageManager()
                    .getPackageArchiveInfo(localApk, 0);
            // getPackageArchiveInfo returns null for a file that does not parse as a package.
            // Because of short-circuiting, the md5 pass over the whole file runs only after the
            // version code matches.
            return apkInfo != null && apkInfo.versionCode == apkVersionCode
                    && Md5Util.verifyFile(apkFile.getAbsolutePath(), apkMd5);
        }

        return false;
    }

    String getSourceDir() {
        return sourceDir;
    }

    boolean hasLocalApk() {
        return apkPrepared;
    }

    boolean hasLocalPatch() {
        return patchPrepared;
    }

    boolean isFullUpgrade() {
        // True whenever the config did not set game_box_only to 1.
        return !gameBoxUpgrade;
    }

    boolean isGameBoxUpgrade() {
        // With isGameBoxOnly, splits a game-box upgrade by whether the game center is installed at
        // call time. When gameBoxUpgrade is set, exactly one of the two is true.
        return gameBoxUpgrade && PackageChecker.isGameCenterInstalled();
    }

    boolean isGameBoxOnly() {
        return gameBoxUpgrade && !PackageChecker.isGameCenterInstalled();
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + wapUrl + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + compel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + apkVersionName + '\'' +
                ", versionCode=" + apkVersionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + apkPrepared +
                ", haveLocalPatch=" + patchPrepared +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }
}
