/*
 * Fills payment screen views: a coupon card, a VIP benefits line computed from the pending order,
 * and a VIP card from the post-payment status. Each view is found by resource name through
 * ResHelper inside the given ViewGroup, so the layout must contain those IDs. bindVipCard first
 * stores the VIP level and score as a JSON string on the SdkFacade user, then delegates to
 * fillVipCard. fillVipCard can also draw a compact version of the card.
 */
package cn.m4399.operate;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.recharge.status.PayFollowUpStatus;

public class PayViewBinder {

    /**
     * Produces a string such as {"level":3,"score":120}. The level comes from the order state's
     * VIP and the score from the argument. A JSONException is rethrown unchecked.
     */
    private void saveVipInfo(PayFollowUpStatus.VipInfo vip) {
        try {
            SdkFacade.getInstance().getUser().vipInfo = new JSONStringer()
                    .object()
                    .key("level")
                    .value(AppContext2.getInstance().getOrderState().getVip().level)
                    .key("score")
                    .value(vip.score)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void bindCouponView(ViewGroup viewGroup, Coupon coupon) {
        // A null coupon leaves every view as it was.
        if (coupon == null) return;
        TextView couponTvIcon =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_retain_coupon_tv_icon"));
        TextView couponTvMoney =
                viewGroup.findViewById(
                        ResHelper.getViewId("m4399_ope_pay_retain_coupon_tv_money"));
        TextView couponTvMinRecharge =
                viewGroup.findViewById(
                        ResHelper.getViewId(
                                "m4399_ope_pay_retain_coupon_tv_min_recharge"));
        TextView couponTvName =
                viewGroup.findViewById(
                        ResHelper.getViewId("m4399_ope_pay_retain_coupon_tv_name"));
        TextView couponTvPeriod =
                viewGroup.findViewById(
                        ResHelper.getViewId("m4399_ope_pay_retain_coupon_tv_period"));
        int couponIconType = coupon.iconType;
        // iconType 0 hides the icon, 1 selects the exclusive background, and any other value the
        // VIP background. Text and background are set even when the icon is hidden.
        couponTvIcon.setVisibility(couponIconType == 0 ? View.GONE : View.VISIBLE);
        couponTvIcon.setText(coupon.iconTitle);
        couponTvIcon.setBackgroundResource(couponIconType == 1 ?
                ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive")
                : ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_vip")
        );
        couponTvMoney.setText(String.valueOf(coupon.quota));
        // A threshold of 0 shows the no-threshold text; otherwise the amount is formatted into the
        // condition string.
        if (coupon.minRecharge == 0) {
            couponTvMinRecharge.setText(
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_retain_coupon_no_threshold")));
        } else {
            couponTvMinRecharge.setText(
                    ResHelper.getFormattedStringById(
                            ResHelper.getStringId("m4399_ope_message_pay_success_condition"), coupon.minRecharge
                    ));
        }
        // The name is parsed as HTML, so markup in it is rendered.
        couponTvName.setText(Html.fromHtml(coupon.name));
        couponTvPeriod.setText(
                ResHelper.getFormattedStringById(
                        ResHelper.getStringId("m4399_ope_message_coupon_period"),
                        coupon.expireTime));
    }

    public void bindVipBenefits(ViewGroup viewGroup, final ProfileParser.VipInfo vip) {
        // This early return leaves the container's visibility unchanged, unlike the later paths,
        // which set it.
        if (vip == null || !vip.show) {
            return;
        }
        String benefits = null;
        // An empty or literal "null" level leaves benefits null, so the container is hidden. A
        // non-numeric level makes parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(vip.vipLevel)
                && !vip.vipLevel.equals("null")) {
            int level = Integer.parseInt(vip.vipLevel);
            // Level 0 shows noVipText. A level equal to the number of entries in levels counts as
            // the top level and shows maxText.
            if (level == 0) {
                benefits = vip.noVipText;
            } else if (level == vip.levels.length()) {
                benefits = vip.maxText;
            } else {
                // 当前总积分 = 最新订单金额 * rate + score
                int currentScore =
                        AppContext2.getInstance().getOrder().getMoney() * vip.rate
                                + vip.score;
                JSONObject levelObj;
                // Walks the levels above the current one while an entry exists and its "score" is
                // reached, and each passing level overwrites benefits. From level 2, with level 3
                // needing 300 and level 4 needing 500, a score of 350 yields level 3's text. If
                // even the next level is unreached, benefits stays null.
                for (int i = level + 1; i <= vip.levels.length()
                        && (levelObj = vip.levels.optJSONObject(String.valueOf(i))) != null
                        && currentScore >= levelObj.optInt("score"); i++) {
                    // upgradeFields names the keys of the level entry whose ints fill
                    // upgradeText's placeholders. Two or more names use the first two; otherwise
                    // only the first is used.
                    if (vip.upgradeFields.length() > 1) {
                        benefits =
                                String.format(vip.upgradeText, levelObj.optInt(vip.upgradeFields.optString(0)),
                                        levelObj.optInt(vip.upgradeFields.optString(1)));
                    } else {
                        benefits =
                                String.format(vip.upgradeText,
                                        levelObj.optInt(vip.upgradeFields.optString(0)));
                    }
                }
            }
        }
        LinearLayout containerLL =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_container_ll"));
        containerLL.setVisibility(benefits != null ? View.VISIBLE : View.GONE);
        if (benefits != null) {
            TextView levelTv =
                    viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_level"));
            // Build.BRAND "vivo" gets a trailing space after the label.
            levelTv.setText("vivo".equals(Build.BRAND)
                    ? String.format("%s ", vip.levelLabel)
                    : vip.levelLabel);
            TextView descTv =
                    viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_desc"));
            descTv.setText(benefits);
            containerLL.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports stat 141 for the highest VIP and 140 otherwise.
                            StatsReporter.report(vip.highest ? 141 : 140);
                        }
                    });
        }
    }

    public void bindVipCard(ViewGroup viewGroup) {
        PayFollowUpStatus.VipInfo vip =
                AppContext2.getInstance().getStatusManager().getStatus().vip;
        // A missing VIP or an empty title hides the whole card, and nothing is saved.
        if (vip == null || TextUtils.isEmpty(vip.title)) {
            viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_rl")).setVisibility(View.GONE);
            return;
        }
        // The VIP info is saved before any view is filled.
        saveVipInfo(vip);
        TextView levelTv =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_level"));
        // Type 2 shows the upgrade icon and a 15sp bold level text; setTextSize(float) takes sp.
        if (vip.type == 2) {
            viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_upgrade_icon_iv")).setVisibility(View.VISIBLE);
            levelTv.setTextSize(15);
            levelTv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The full form shows content text and reports clicks.
        fillVipCard(viewGroup, vip, true);
    }

    /**
     * With includeContent true, it shows vip.content and reports clicks. With false, it uses
     * vip.text with smaller sizes and tighter spacing, and no click listener is set here.
     */
    void fillVipCard(ViewGroup viewGroup, final PayFollowUpStatus.VipInfo vip, boolean includeContent) {
        TextView levelTv =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_level"));
        // A trailing space follows the title, as in bindVipBenefits on some devices.
        levelTv.setText(String.format("%s ", vip.title));
        TextView integralTitleTv =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_level_integral"));
        TextView integralTv =
                viewGroup.findViewById(
                        ResHelper.getViewId("m4399_ope_pay_vip_level_integral_score"));
        integralTv.setText(String.valueOf(vip.score));
        TextView needScoreTv =
                viewGroup.findViewById(
                        ResHelper.getViewId("m4399_ope_pay_vip_level_integral_need_score"));
        // nextScore is formatted into the score-needed string.
        needScoreTv.setText(
                ResHelper.getFormattedStringById(
                        ResHelper.getStringId("m4399_ope_pay_vip_info_score_prop"), vip.nextScore));
        if (includeContent) {
            integralTitleTv.setText(vip.content);
            viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_rl"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reports stat 143 for type 2 and 142 otherwise.
                                    StatsReporter.report(vip.type == 2 ? 143 : 142);
                                }
                            });
        } else {
            // compact layout
            integralTitleTv.setText(vip.text);
            // These sizes are in sp.
            levelTv.setTextSize(24);
            integralTitleTv.setTextSize(10);
            integralTv.setTextSize(10);
            needScoreTv.setTextSize(10);

            LinearLayout containerLL =
                    viewGroup.findViewById(
                            ResHelper.getViewId("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) containerLL.getLayoutParams();
            // Margins are converted from dp, so they scale with screen density.
            params.topMargin = ResHelper.dpToPx(10F);
            params.bottomMargin = ResHelper.dpToPx(6F);
            containerLL.setLayoutParams(params);
            LinearLayout vipContainerInner =
                    viewGroup.findViewById(
                            ResHelper.getViewId("m4399_ope_pay_vip_container_inner"));
            vipContainerInner.setPadding(
                    vipContainerInner.getPaddingLeft(),
                    ResHelper.dpToPx(6F),
                    vipContainerInner.getPaddingRight(),
                    ResHelper.dpToPx(10F));
        }
        ProgressBar bar =
                viewGroup.findViewById(ResHelper.getViewId("m4399_ope_upd_progress"));
        // The arithmetic is done in double to avoid integer division: 120 of 400 gives 30. A
        // nextScore of 0 makes the quotient infinite or NaN, which the int cast turns into
        // Integer.MAX_VALUE or 0.
        bar.setProgress((int) (vip.score * 1.0 / vip.nextScore * 100));
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Only the full card in landscape uses the wide background; the compact card and portrait
        // use the portrait bitmap.
        RoundedBitmapDrawable roundIconDrawable =
                RoundedBitmapDrawableFactory.create(
                        ResHelper.getResources(),
                        BitmapFactory.decodeResource(
                                ResHelper.getResources(),
                                (includeContent && !portrait)
                                        ? ResHelper.getDrawableId("m4399_ope_pay_vip_card_bg")
                                        : ResHelper.getDrawableId("m4399_ope_pay_vip_card_bg_port")));
        // The bitmap is clipped to 8dp rounded corners before being set as the card image's
        // background.
        roundIconDrawable.setCornerRadius(ResHelper.dpToPx(8F));
        ((ImageView) viewGroup.findViewById(ResHelper.getViewId("m4399_ope_pay_vip_iv_card")))
                .setBackground(roundIconDrawable);
    }
}
