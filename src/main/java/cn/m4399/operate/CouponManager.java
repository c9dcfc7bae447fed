/*
 * Fetches a coupon offer for the current user, shows it in a dialog and then resumes the startup
 * flow through Startup.proceed, whether or not a coupon came back. requestCoupon posts the common
 * parameters plus the last pop time and any unexpired server connects data. Coupon.isSuccess saves
 * fresh connects to Prefs, and parse fills the fields the dialog reads. Both Prefs keys end with
 * the user uid, so each account keeps its own pop time and connects. CouponDialog lays out its
 * views by coupon type and routes clicks through handleAction, which reports stats events with a
 * JSON payload built in initViews.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponManager {

    private static final String COUPON_URL = "https://m.openapi.example/openapiv2/gbcoupon-getNew.html";

    /**
     * Response model. parse reads the top-level coupon fields and, when a config object exists,
     * the title and the button objects. The opt getters give "" for missing strings and 0 for
     * missing numbers, and every field taken from config stays null when config is absent.
     */
    public static class Coupon implements ResponseParser {
        int id;
        int quota;
        int type;
        String name;
        String desc;
        JSONObject config;
        String title;
        JSONObject btnCancel;
        String cancelName;
        String cancelUrl;
        String cancelFunc;
        JSONObject btnOk;
        String okName;
        String okFunc;
        String okUrl;
        int iconType;
        String iconTitle;
        JSONObject btnX;

        // 保存服务端下发的连接信息
        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // This runs before the code check, so connects from any response that carries them,
            // even a non-200 one, replace the stored copy.
            final JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                Prefs.putString(connectsKey(), String.valueOf(connects));
            }
            // Only code 200 with a non-null result counts as success.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            id = json.optInt("id");
            quota = json.optInt("quota");
            type = json.optInt("type");
            name = json.optString("name");
            desc = json.optString("desc");
            config = json.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                btnCancel = config.optJSONObject("btn_cancel");
                if (btnCancel != null) {
                    cancelName = btnCancel.optString("name");
                    cancelFunc = btnCancel.optString("func");
                    cancelUrl = btnCancel.optString("url");
                }
                btnOk = config.optJSONObject("btn_ok");
                if (btnOk != null) {
                    okName = btnOk.optString("name");
                    okFunc = btnOk.optString("func");
                    okUrl = btnOk.optString("url");
                }
                // Only the presence of btnX is used; it decides whether the close icon is shown.
                btnX = config.optJSONObject("btn_x");
            }
            // iconType is 0 when missing, which hides the tag in the dialog.
            iconType = json.optInt("icon_type");
            iconTitle = json.optString("icon_title");
        }
    }

    public static void requestCoupon() {
        // 请求参数
        HashMap<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", String.valueOf(1));
        // 上一次的弹框时间
        params.put("last_time", Prefs.getString(popTimeKey(), ""));
        // 连接信息未过期时一并上传
        if (!isConnectsExpired()) {
            params.put("connects", Prefs.getString(connectsKey(), ""));
        }
        // 异步请求优惠券信息
        HttpRequestBuilder.post().setUrl(COUPON_URL).addBodyParams(params)
                .executeAsync(Coupon.class, new ResultCallback4<Coupon>() {
                    @Override
                    public void onResult(final AlResult<Coupon> result) {
                        if (result.success()) {
                            // 记录弹框时间
                            Prefs.putString(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));
                            final CouponDialog dialog = new CouponDialog(
                                    SdkFacade.getInstance().getActivity(), result.data());
                            // 弹框关闭后继续后续流程
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Startup.proceed(SdkFacade.getInstance().getActivity());
                                }
                            });
                            dialog.show();
                        } else { // 没有券，或者请求失败，直接继续后续流程
                            Startup.proceed(SdkFacade.getInstance().getActivity());
                        }
                    }
                });
    }

    // 检查服务端下发的连接信息是否过期，过期、不存在或数据错误时清理
    private static boolean isConnectsExpired() {
        String connects = Prefs.getString(connectsKey(), "");
        if (!TextUtils.isEmpty(connects)) {
            final long now = System.currentTimeMillis() / 1000;
            final long expire;
            try {
                final JSONObject cmd = new JSONObject(connects).optJSONObject("cmd");
                // Stored connects without a cmd object, or with an empty expire, are treated as
                // never expiring and are sent unchanged.
                if (cmd == null) {
                    return false;
                }
                final String timeout;
                if (TextUtils.isEmpty(timeout = cmd.optString("expire"))) {
                    return false;
                }
                expire = Long.parseLong(timeout);
            } catch (JSONException | NumberFormatException e) {
                // JSON or an expire value that cannot be parsed is cleared so it is not sent again.
                e.printStackTrace();
                // 服务端下发的数据错误，及时清理。
                Prefs.putString(connectsKey(), "");
                return true;
            }
            // expire is in seconds since the epoch. With expire 1000, now 999 keeps and sends the
            // data, while now 1000 or later falls through and clears it.
            if (now < expire) { // 未过期，不更新
                return false;
            }
        }
        // 信息不存在或已过期
        Prefs.putString(connectsKey(), "");
        return true;
    }

    private static String connectsKey() {
        // Keyed per uid, so switching accounts never reuses another user's connects or pop time.
        return "key_coupon_connects_" + SdkFacade.getInstance().getUser().uid;
    }

    private static String popTimeKey() {
        return "key_coupon_pop_time_" + SdkFacade.getInstance().getUser().uid;
    }

    /**
     * 服务端下发的优惠券弹窗。
     * <p>
     * config:{@code title：弹窗标题、btn_cancel：取消按钮、btn_ok: 确定按钮、btn_x: 关闭按钮}
     */
    private static class CouponDialog extends AbsDialog {

        private final Coupon coupon;
        /**
         * Stats payload for click events, built in initViews as coupon_id, coupon_type and uid.
         * Two actions add a goto field and store the result back, so later reports from the same
         * dialog carry that goto too.
         */
        private String params2;

        private CouponDialog(@NonNull Activity activity, Coupon coupon) {
            super(activity, new DialogParams()
                    .width(ResHelper.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .layout(ResHelper.getLayoutId("m4399_ope_coupon_new_dialog")));
            this.coupon = coupon;
            // handleAction passes the owner activity to GameBoxLauncher.openOnUi.
            setOwnerActivity(activity);
        }

        /**
         * Dispatches on the func string from the server, and unknown values do nothing. Each
         * handled action reports its own event id: close 38, close_get 39, activity detail 37 and
         * coupon page 36.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                case "close":
                    dismiss();
                    StatsReporter.reportEvent(38, params2);
                    break;
                // close_get sets goto to sdk, shows a success toast and then closes. If the
                // payload cannot be parsed, goto is skipped, but the toast, dismiss and report
                // still run.
                case "close_get": {
                    try {
                        JSONObject params2Json = new JSONObject(params2);
                        params2Json.put("goto", "sdk");
                        params2 = String.valueOf(params2Json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastUtils.show(ResHelper.getStringId(
                            "m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    StatsReporter.reportEvent(39, params2);
                }
                break;
                case "jump-to-game-box-activies":
                    // 跳转到游戏盒的活动详情页面
                    new GameBoxLauncher().withTraceText(
                            ResHelper.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .toActivityDetail(
                                    Integer.parseInt(
                                            Uri.parse(url).getLastPathSegment().replace(".html", "")), url)
                            .openOnUi(getOwnerActivity());
                    StatsReporter.reportEvent(37, params2);
                    break;
                case "jump-to-post-coupon":
                    // Records goto=box and opens the game box coupon page for this coupon's id,
                    // with a trace built from two strings. The dialog stays open.
                    try {
                        JSONObject params2Json = new JSONObject(params2);
                        params2Json.put("goto", "box");
                        params2 = String.valueOf(params2Json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 跳转到游戏盒优惠券
                    new GameBoxLauncher().toCoupon(String.valueOf(coupon.id))
                            .withTrace(new StatKeyBuilder()
                                    .append(ResHelper.getString(ResHelper.getStringId("m4399_ope_coupon_new_dialog_from")))
                                    .append(ResHelper.getString(ResHelper.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                            .openOnUi(getOwnerActivity());
                    StatsReporter.reportEvent(36, params2);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void initViews() {
            StatsReporter.report(161);
            // 最大高度
            MaxHeightScrollView scrollView = findViewById(ResHelper.getViewId("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResHelper.getDimenId("m4399_operate_dialog_max_height"));

            // 标题
            setText(ResHelper.getViewId("m4399_ope_id_tv_coupon_dialog_title"), coupon.title);
            // 名称
            setText(ResHelper.getViewId("m4399_ope_id_tv_coupon_name"),
                    Html.fromHtml(coupon.name));
            // 描述
            setText(ResHelper.getViewId("m4399_ope_id_tv_coupon_desc"), coupon.desc);
            // 面额
            setText(ResHelper.getViewId("m4399_ope_id_tv_coupon_quota"), String.valueOf(coupon.quota));
            // type 1、2 有 btn_ok 时只显示领取按钮；type 3 显示取消和确定按钮。
            if ((coupon.type == 1 || coupon.type == 2) && coupon.btnOk != null) {
                setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_btn_coupon_get"), true);
                setText(ResHelper.getViewId("m4399_ope_id_btn_coupon_get"), coupon.okName);
            } else if (coupon.type == 3) {
                Button btnGet = findViewById(ResHelper.getViewId("m4399_ope_id_btn_coupon_cancel"));
                Button btnBox = findViewById(ResHelper.getViewId("m4399_ope_id_btn_coupon_box"));
                if (coupon.btnCancel != null) {
                    setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_rl_coupon_btn_parent"), true);
                    btnGet.setText(coupon.cancelName);
                    if (coupon.btnOk == null) {
                        btnBox.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResHelper.dpToPx(160), ResHelper.dpToPx(37));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        btnGet.setLayoutParams(params);
                        btnGet.setTextSize(16);
                    }
                }
                if (coupon.btnOk != null) {
                    setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_rl_coupon_btn_parent"), true);
                    btnBox.setText(coupon.okName);
                    if (coupon.btnCancel == null) {
                        btnGet.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResHelper.dpToPx(160), ResHelper.dpToPx(37));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        btnBox.setLayoutParams(params);
                        btnBox.setTextSize(16);
                    }
                }
                // setBackground exists only from API 16 (JELLY_BEAN). Below that the default quota
                // background is kept, while the texts still turn white.
                if (DeviceInfo.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(ResHelper.getViewId("m4399_ope_id_ll_coupon_quota_bg"))
                            .setBackground(ContextCompat.getDrawable(getContext(), ResHelper.getDrawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                }
                TextView tvYuan = findViewById(ResHelper.getViewId("m4399_ope_id_tv_coupon_yuan"));
                TextView tvQuota = findViewById(ResHelper.getViewId("m4399_ope_id_tv_coupon_quota"));
                tvQuota.setTextColor(getContext().getResources().getColor(ResHelper.getColorId("m4399_ope_color_ffffff")));
                tvYuan.setTextColor(getContext().getResources().getColor(ResHelper.getColorId("m4399_ope_color_ffffff")));
            }
            // iconType: 0 不显示
            // iconType: 1 专享样式
            // iconType: 其他 可用样式
            TextView tvTag = findViewById(ResHelper.getViewId("m4399_ope_new_coupon_icon"));
            if (coupon.iconType == 0) {
                tvTag.setVisibility(View.GONE);
            } else {
                tvTag.setText(coupon.iconTitle);
                @DrawableRes final int bgRes;
                if (coupon.iconType == 1) {
                    bgRes = ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive");
                } else {
                    bgRes = ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_vip");
                }
                tvTag.setBackgroundResource(bgRes);
            }
            // 关闭按钮
            setInvisibleUnless(ResHelper.getViewId("m4399_ope_id_iv_coupon_close"), coupon.btnX != null);

            // 点击事件上报参数
            try {
                // Built after the views are set up and reused by every click report. handleAction
                // relies on this value having been set here before any click.
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("coupon_id").value(coupon.id);
                stringer.key("coupon_type").value(coupon.type);
                stringer.key("uid").value(SdkFacade.getInstance().getUser().uid);
                stringer.endObject();

                params2 = stringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void initData() {
            // 领取
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(coupon.okFunc, coupon.okUrl);
                }
            });
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(coupon.cancelFunc, coupon.cancelUrl);
                }
            });
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(coupon.okFunc, coupon.okUrl);
                }
            });
            // 关闭
            setOnClick(ResHelper.getViewId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close icon dismisses and reports event 38 directly, the same as the
                    // close action, without looking at any func value.
                    dismiss();
                    StatsReporter.reportEvent(38, params2);
                }
            });
        }
    }
}
