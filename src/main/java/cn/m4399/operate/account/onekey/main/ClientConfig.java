/*
 * Parses the one-key config response into per-carrier credentials plus a services map, then acts
 * as a cursor over one carrier's ordered list of services. getServiceType picks that list and
 * returns the entry at the current index; hasNextP3rd and nextP3rd step through the fallbacks, and
 * recycle rewinds to the first. The chosen list is kept in a field, so hasNextP3rd only gives a
 * meaningful answer after getServiceType has run.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-key login's client config: each carrier SDK's keys and token-exchange api, and the
 * services to try, in order, for each carrier.
 */
public class ClientConfig implements ResponseParser {
    /**
     * Static, unlike the other fields, so cuApi() can be read without an instance; each parse
     * overwrites it for the whole process.
     */
    private static String cuApi;

    private String cuKey;
    private String cuPublicKey;
    private String cmId;
    private String cmKey;
    private String cmApi;
    private String ctKey;
    private String ctSecret;
    private String ctApi;
    private JSONObject services;
    private JSONArray newerChecks;

    private JSONArray serviceTypes;
    private int p3rdIndex;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // The response is accepted only when the HTTP status is 200, the body's code equals 100
        // and its result is non-empty.
        return httpStatus == 200 && new JsonChecker()
                .requireEquals(100, "code")
                .requireNotEmpty("result")
                .check(body);
    }

    @Override
    public void parse(JSONObject result) {
        // optString gives "" for a missing key, so an absent credential reads as an empty string,
        // not null.
        cuKey = result.optString("cu_key");
        cuPublicKey = result.optString("cu_public_key");
        cuApi = result.optString("cu_api");
        cmId = result.optString("cm_id");
        cmKey = result.optString("cm_key");
        cmApi = result.optString("cm_api");
        ctKey = result.optString("ct_key");
        ctSecret = result.optString("ct_secret");
        ctApi = result.optString("ct_api");
        // These are null when absent, and the later null checks handle that case.
        services = result.optJSONObject("services");
        newerChecks = result.optJSONArray("newer_check");
    }

    public String cuKey() {
        return cuKey;
    }

    public String cuPublicKey() {
        return cuPublicKey;
    }

    public static String cuApi() {
        return cuApi;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    /**
     * Whether the operator may not log in numbers without an account.
     */
    public boolean enableNewerCheck(String name) {
        // The null check sits in the loop condition, so a missing newer_check list gives false for
        // every name; name must not be null.
        for (int i = 0; newerChecks != null && i < newerChecks.length(); i++) {
            if (name.equals(newerChecks.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The service to try now for the carrier ("newer_" + mnc lists those for new numbers), "" when
     * the config names none.
     */
    public String getServiceType(boolean registered, String mnc) {
        // For example, with registered false and mnc "46001", it looks up "newer_46001", falls
        // back to "46001" if that is missing, and gives "" if neither exists; optString also gives
        // "" once the index is past the end of the list.
        serviceTypes = services == null ? null : services.optJSONArray(registered ? mnc : "newer_" + mnc);
        if (serviceTypes == null && services != null) {
            serviceTypes = services.optJSONArray(mnc);
        }
        return serviceTypes == null ? "" : serviceTypes.optString(p3rdIndex);
    }

    public boolean hasNextP3rd() {
        // For a list of three, this is true at index 1 and false at index 2.
        return serviceTypes != null && p3rdIndex + 1 < serviceTypes.length();
    }

    public void nextP3rd() {
        p3rdIndex++;
    }

    public void recycle() {
        // Only the index is rewound; the last chosen list stays until the next getServiceType.
        p3rdIndex = 0;
    }
}
