/*
 * Fetches the player's coupons for a payment amount and keeps the last successful list in memory
 * for later lookups. fetchCoupons posts the common params plus the user state and money. On
 * success the parsed CouponListData replaces couponData, and the caller's callback then fires in
 * every case. findCoupon and hasCoupons read only the usable list of whatever data is current, so
 * before any successful fetch they see the empty initial lists.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponManager2 {
    private static final String COUPON_LIST_URL = "https://m.api.example/openapiv2/pay-couponList.html";
    /**
     * Starts as an empty instance so findCoupon and hasCoupons work before any fetch; a successful
     * fetch replaces it whole and never merges into it.
     */
    public CouponListData couponData = new CouponListData();

    public void fetchCoupons(
            int money, final ResultCallback4<Void> callback
    ) {        final Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("money", String.valueOf(money));
        HttpRequestBuilder.post().setUrl(COUPON_LIST_URL).addBodyParams(params)
                .executeAsync(CouponListData.class, new ResultCallback4<CouponListData>() {
                    @Override
                    public void onResult(AlResult<CouponListData> response) {
                        if (response.success()) {
                            // On failure the previous list stays in place, so a failed refresh
                            // leaves the earlier coupons rather than none.
                            couponData = response.data();
                        }

                        // Called on success and failure alike; the result carries no coupon data,
                        // so callers read couponData after it.
                        callback.onResult(new AlResult<Void>(response));
                    }
                });
    }

    public Coupon findCoupon(String couponId) {
        // Linear scan of usable coupons only; an id present only in the unusable list gives null,
        // as does no match at all. TextUtils.equals also matches a null id to a coupon whose id is
        // null.
        for (Coupon itemCoupon : couponData.usable) {
            if (TextUtils.equals(couponId, itemCoupon.couponId)) {
                return itemCoupon;
            }
        }

        return null;
    }

    public CouponListData getCouponData() {
        return couponData;
    }

    public boolean hasCoupons() {
        return couponData.usable.size() > 0;
    }

    public static class CouponListData implements ResponseParser {
        public List<Coupon> usable = new ArrayList<>();
        public List<Coupon> unusable = new ArrayList<>();

        @Override
        public boolean isSuccess(int errCode, JSONObject jsonResponse) {
            // Success depends only on the body's code field being 200; the HTTP errCode is not
            // consulted.
            return jsonResponse.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }

            // The best coupon, if present, is added first, so usable keeps the order best, common
            // list, then VIP list.
            JSONObject jsonBest = json.optJSONObject("best");
            if (jsonBest != null) {
                Coupon best = new Coupon();
                best.parseJson(jsonBest);
                usable.add(best);
            }

            JSONArray jsonCommon = json.optJSONArray("useAbleList");
            if (jsonCommon != null && jsonCommon.length() > 0) {
                for (int i = 0; i < jsonCommon.length(); i++) {
                    Coupon coupon = new Coupon();
                    JSONObject json2 = jsonCommon.optJSONObject(i);

                    coupon.parseJson(json2);
                    usable.add(coupon);
                }
            }

            JSONArray jsonVip = json.optJSONArray("vipUseAbleList");
            if (jsonVip != null && jsonVip.length() > 0) {
                for (int i = 0; i < jsonVip.length(); i++) {
                    Coupon coupon = new Coupon();
                    JSONObject json2 = jsonVip.optJSONObject(i);

                    coupon.parseJson(json2);
                    usable.add(coupon);
                }
            }

            // Unusable coupons go to their own list, which none of the manager's lookups read.
            JSONArray jsonUnable = json.optJSONArray("unUseAbleList");
            if (jsonUnable != null && jsonUnable.length() > 0) {
                for (int i = 0; i < jsonUnable.length(); i++) {
                    Coupon coupon = new Coupon();
                    JSONObject json2 = jsonUnable.optJSONObject(i);

                    coupon.parseJson(json2);
                    unusable.add(coupon);
                }
            }
        }
    }
}
