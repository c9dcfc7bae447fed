package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.UserInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks state and input before delegating to CloudArchiveClient. init runs under a lock, builds
 * the client once, and throws on any later call. list, save and get each first report a stats
 * event (58, 59 or 60) built from the uid and level, before any check, so the event is sent even
 * when the call then fails. Each then requires prior init and a non-empty uid and state, and save
 * also validates the archive. Failed checks throw IllegalStateException or
 * IllegalArgumentException with localized messages.
 */
class CloudArchiveManager {

    private boolean initialized;
    /**
     * Non-null whenever initialized is true, because init sets the flag only after building it.
     */
    private CloudArchiveClient client;

    private void checkPublicKey(@Nullable String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_not_inited")));
        }
    }

    private void checkLoggedIn(@NonNull UserInfo userInfo) throws IllegalStateException {
        // Both fields are required; for example, a non-empty uid with an empty state is still
        // rejected as not logged in.
        if (TextUtils.isEmpty(userInfo.uid) || TextUtils.isEmpty(userInfo.state)) {
            throw new IllegalStateException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_not_logged_in")));
        }
    }

    /**
     * Checks run in order: null archive, then empty title, then empty data, and only the first
     * failure is thrown.
     */
    private void checkArchive(@Nullable Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_archive_cannot_be_null")));
        }

        if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_archive_title_cannot_be_empty")));
        }

        if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    @NonNull
    private String buildUserJson(@NonNull UserInfo userInfo) {
        JSONObject obj = new JSONObject();
        try {
            // If put fails, the stack trace is printed and the still-empty object serializes as
            // "{}", so the stats report still goes out.
            obj.put("cloud_archive_user_info", new JSONObject().put("uid", userInfo.uid).put("level", userInfo.level));
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public boolean isInited() {
        return initialized;
    }

    public void init(@NonNull String publicKey) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException {
        synchronized (this) {
            // A repeat call throws even with the same key; init cannot be redone on one manager.
            if (initialized) {
                throw new IllegalStateException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_already_init")));
            }
            checkPublicKey(publicKey);
            // If the client constructor throws, initialized stays false and init may be retried.
            client = new CloudArchiveClient(publicKey);
            initialized = true;
        }
    }

    @NonNull
    public List<Archive> listArchives(@NonNull UserInfo userInfo) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        // Reported before the init and login checks, so rejected calls are counted too.
        StatsReporter.reportEvent(58, buildUserJson(userInfo));
        checkInited();
        checkLoggedIn(userInfo);
        return client.listArchives(userInfo);
    }

    public void saveArchive(@NonNull UserInfo userInfo, @NonNull Archive archive) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        StatsReporter.reportEvent(59, buildUserJson(userInfo));
        checkInited();
        checkLoggedIn(userInfo);
        checkArchive(archive);
        client.saveArchive(userInfo, archive);
    }

    @NonNull
    public Archive getArchive(@NonNull UserInfo userInfo, int archiveIndex) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        StatsReporter.reportEvent(60, buildUserJson(userInfo));
        checkInited();
        checkLoggedIn(userInfo);
        return client.getArchive(userInfo, archiveIndex);
    }
}
