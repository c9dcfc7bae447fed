package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;

import cn.m4399.operate.Archive;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.EncryptedRequestBuilder;
import cn.m4399.operate.HybridCipher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the synchronous HTTP calls of the cloud-save API. Each request builds a JSON payload with
 * the game key, signing-certificate hash, app version, uid and state, plus call-specific fields,
 * then encrypts it through the shared EncryptedRequestBuilder and posts it. An unsuccessful reply
 * becomes an IOException for network errors or a CloudArchiveResponseFailedException otherwise.
 * For list and get, the reply's data is checked against its signature, AES-decrypted and parsed
 * into Archive objects. The constructor initializes the builder with the public key, so it must
 * run before any request.
 */
class CloudArchiveClient {

    /**
     * Endpoints are built by appending the action name, for example LIST_URL ends in "list".
     */
    private static final String BASE_URL = "https://saves.example/archive/api/";
    private static final String LIST_URL = BASE_URL + "list";
    private static final String SAVE_URL = BASE_URL + "save";
    private static final String GET_URL = BASE_URL + "get";

    CloudArchiveClient(@NonNull String publicKey) {
        EncryptedRequestBuilder.INSTANCE.init(publicKey);
    }

    @NonNull
    private JSONObject decodeResponse(@NonNull ArchiveResponse response) throws GeneralSecurityException, JSONException {
        String data = response.data;
        String sign = response.sign;

        HybridCipher cipher = EncryptedRequestBuilder.INSTANCE.getCipher();
        // The signature is verified before decryption; a mismatch throws SignatureException, which
        // the facade reports as code 5.
        boolean verifyResult = cipher.verifySignature(data, sign);
        if (verifyResult) {
            String decryptedData = cipher.decryptAes(data);
            return new JSONObject(decryptedData);
        } else {
            throw new SignatureException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_signature_error")));
        }
    }

    /**
     * Always throws, so callers continue only when the result was successful.
     */
    private void throwOnFailure(@NonNull AlResult<ArchiveResponse> result) throws IOException, CloudArchiveResponseFailedException {
        if (result.isNetworkError()) {
            throw new IOException(ResHelper.getString(ResHelper.getStringId("m4399_cloud_archive_network_error")));
        } else {
            // Carries the server-side code and message so the facade can report code 3 with that
            // message.
            throw new CloudArchiveResponseFailedException(result.code(), result.message());
        }
    }

    @NonNull
    public List<Archive> parseArchiveList(@NonNull JSONObject data) throws JSONException {
        List<Archive> list = new ArrayList<>();

        // A missing "list" key, or an entry without index, title or updateTime, throws
        // JSONException. List entries get null data because only getArchive returns content.
        JSONArray jsonArray = data.getJSONArray("list");
        int count = jsonArray.length();
        for (int index = 0; index < count; index++) {
            JSONObject object = jsonArray.getJSONObject(index);

            int archiveIndex = object.getInt("index");
            String title = object.getString("title");
            // The update time is read as an int, so a value beyond the int range will not parse as
            // such.
            int updateTime = object.getInt("updateTime");
            Archive archive = new Archive(archiveIndex, title, updateTime, null);
            list.add(archive);
        }

        return list;
    }

    @NonNull
    public Archive parseArchive(@NonNull JSONObject data) throws JSONException {
        int archiveIndex = data.getInt("index");
        String title = data.getString("title");
        int updateTime = data.getInt("updateTime");
        String archiveData = data.getString("data");
        return new Archive(archiveIndex, title, updateTime, archiveData);
    }

    @NonNull
    public List<Archive> listArchives(@NonNull UserInfo userInfo) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        String dataDict = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName())
                .put("uid", userInfo.uid)
                .put("state", userInfo.state)
                .toString();

        AlResult<ArchiveResponse> result = HttpRequestBuilder.post()
                .setUrl(LIST_URL)
                .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(dataDict))
                .executeSync(ArchiveResponse.class);
        // throwOnFailure never returns normally, so result.data() below is reached only on
        // success.
        if (!result.success()) {
            throwOnFailure(result);
        }

        ArchiveResponse response = result.data();
        JSONObject responseData = decodeResponse(response);
        return parseArchiveList(responseData);
    }

    public void saveArchive(@NonNull UserInfo userInfo, @NonNull Archive archive) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        String dataDict = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName())
                .put("uid", userInfo.uid)
                .put("state", userInfo.state)
                .put("index", archive.index)
                .put("title", archive.title)
                .put("data", archive.data)
                .toString();

        AlResult<ArchiveResponse> result = HttpRequestBuilder.post()
                .setUrl(SAVE_URL)
                .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(dataDict))
                .executeSync(ArchiveResponse.class);
        // On success the reply body is neither verified nor decoded; no exception means the save
        // succeeded.
        if (!result.success()) {
            throwOnFailure(result);
        }
    }

    @NonNull
    public Archive getArchive(@NonNull UserInfo userInfo, int archiveIndex) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        String dataDict = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName())
                .put("uid", userInfo.uid)
                .put("state", userInfo.state)
                .put("index", archiveIndex)
                .toString();

        AlResult<ArchiveResponse> result = HttpRequestBuilder.post()
                .setUrl(GET_URL)
                .addBodyParams(EncryptedRequestBuilder.INSTANCE.buildParams(dataDict))
                .executeSync(ArchiveResponse.class);
        if (!result.success()) {
            throwOnFailure(result);
        }

        ArchiveResponse response = result.data();
        JSONObject responseData = decodeResponse(response);
        return parseArchive(responseData);
    }
}
