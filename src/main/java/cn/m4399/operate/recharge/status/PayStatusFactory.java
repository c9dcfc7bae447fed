/*
 * Chooses and builds the recharge-status page shown after a payment, based on the result code held
 * in the shared AppContext2. createFragment maps the code to an inquiry page, a success page
 * (sketch, basic, or complex with coupons), or an abnormal page. Each page subclass picks its
 * layout in its constructor and fills its views in show. The complex success page binds two coupon
 * grids, a coupon-box offer and a recommended activity, and stores the activity in sActivityRef
 * for CouponClickListener. CouponViewHolder renders each coupon, and reportCouponClick sends the
 * click statistic with game and order data.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DialerHelper;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.PayViewBinder;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VipNoticeManager;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class PayStatusFactory {
    /**
     * Shared app state that supplies the pay result, status manager, account info and announcer
     * read throughout this class.
     */
    private static final AppContext2 sCore = AppContext2.getInstance();
    /**
     * Held weakly so a page does not keep a closed activity alive; set in bindComplexContent and
     * read by CouponClickListener, which checks the activity is still alive before using it.
     */
    static WeakReference<AbsActivity> sActivityRef;
    
    /**
     * Picks the page from the stored result code: 2 gives the inquiry page, 0 a success page, 41
     * the basic success page, and any other code the abnormal page. For code 0, shouldLoadHistory
     * wins over coupons: true gives the sketch page, and otherwise the complex page appears only
     * when the status manager reports coupons.
     */
    static RechargeStatusBase createFragment(boolean shouldLoadHistory) {
        switch (sCore.getResult().code) {
            case 2: // Can't determine the order result
                return new InquiryFragment();
            
            case 0: // The order is finished success
                // Both success codes set cloud pay to true before the page is created.
                sCore.setCloudPay(true);
                return shouldLoadHistory ? new SketchSuccessFragment()
                        : sCore.getStatusManager().hasStatusCoupons() ?
                                new ComplexSuccessFragment() : new BasicSuccessFragment();
            
            case 41:
                sCore.setCloudPay(true);
                return new BasicSuccessFragment();
            
            default:
                return new AbnormalFragment();
        }
    }
    
    /**
     * Shared base for the inquiry and abnormal pages: one layout, with the status, order, tips and
     * customer-contact sections filled in that order after the base show.
     */
    private static abstract class AbnormalFragmentBase extends RechargeStatusBase {
        public AbnormalFragmentBase() {
            pageType = ResHelper.getLayoutId("m4399_ope_pay_status_abnormal_fragment");
        }
        
        @Override
        void show(AbsActivity activity, View contentView, PayContext payContext) {
            super.show(activity, contentView, payContext);
            fillStatus(contentView);
            
            bindOrder(contentView);
            bindTips(contentView);
            bindContact(activity, contentView);
        }
        
        /**
         * Without account params the whole order section keeps its laid-out content. An empty
         * order id hides its row instead of showing a blank, and the product name is set whenever
         * params exist.
         */
        private void bindOrder(View contentView) {
            PayParams params = getAccount();
            if (params == null) {
                return;
            }
            
            String pid = params.getOrderId();
            TextView pidView = (TextView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_status_order_pid"));
            if (!TextUtils.isEmpty(pid)) {
                pidView.setText(pid);
            } else {
                contentView.findViewById(ResHelper.getViewId("m4399_ope_pay_pid_container"))
                        .setVisibility(View.GONE);
            }
            
            TextView commodityView = (TextView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_order_commodity"));
            commodityView.setText(params.getProduct().getName());
        }
        
        /**
         * Both contact rows act on tap: the QQ row copies its shown text to the clipboard and
         * toasts a confirmation, and the phone row starts dialing from the given activity.
         */
        private void bindContact(final AbsActivity activity, View root) {
            final TextView qqText = (TextView) root
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_status_contact_qq"));
            qqText.setText(sCore.getAccountInfo().customerQq);
            qqText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayUtils.copyToClipboard(qqText.getText().toString());
                    ToastUtils.show(ResHelper.getStringId("m4399_ope_copy_qq_success"));
                }
            });
            final TextView telText = (TextView) root
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_status_contact_tel"));
            telText.setText(DialerHelper.getServiceTelDisplay());
            telText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialerHelper.dial(activity);
                }
            });
        }
        
        /**
         * A non-empty announcer message, passed through ArrayUtils.format, takes precedence over
         * the status tips; if both are empty the whole tips container is hidden. Protected so
         * AbnormalFragment can rebind the tips after its query finishes.
         */
        protected void bindTips(View contentView) {
            String message = getStatus().tips;
            String resultMessage = sCore.getAnnouncer().getMessage();
            if (!TextUtils.isEmpty(resultMessage)) {
                ((TextView) contentView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_tips")))
                        .setText(ArrayUtils.format(resultMessage));
            } else if (!TextUtils.isEmpty(message)) {
                ((TextView) contentView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_tips")))
                        .setText(message);
            } else {
                contentView.findViewById(ResHelper.getViewId("m4399_ope_pay_status_tips_container"))
                        .setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Success page with nothing added to the navigation bar; show schedules the VIP notice and
     * then fills the status.
     */
    private static class BasicSuccessFragment extends RechargeStatusBase {
        public BasicSuccessFragment() {
            pageType = ResHelper.getLayoutId("m4399_ope_pay_status_success_fragment_basic");
        }
        
        @Override
        void setupLayout(AbsActivity activity, NavigationBar bar) {
            // Nothing to add to the navigation bar.
        }
        
        @Override
        void show(AbsActivity activity, View contentView, PayContext payContext) {
            super.show(activity, contentView, payContext);
            new VipNoticeManager().scheduleNotice(activity);
            fillStatus(contentView);
        }
    }
    
    /**
     * Adds coupon, VIP-card and recommended-activity sections on top of the basic success page.
     * Its constructor runs after the base one, so its layout id replaces the basic one.
     */
    private static class ComplexSuccessFragment extends BasicSuccessFragment {
        public ComplexSuccessFragment() {
            pageType = ResHelper.getLayoutId("m4399_ope_pay_status_success_fragment_complex");
        }
        
        @Override
        void show(AbsActivity activity, View contentView, PayContext payContext) {
            super.show(activity, contentView, payContext);
            bindComplexContent(activity, contentView);
            applyDecoration(contentView);
            bindRecommend(activity, contentView);
        }
        
        /**
         * Reads the follow-up status once and passes it, along with the two title containers and
         * the progress row, to each binder.
         */
        private void bindComplexContent(final AbsActivity activity, View contentView) {
            final PayFollowUpStatus status = sCore.getStatusManager().getStatus();
            TextView titleObtained = (TextView) contentView.findViewById(ResHelper.getViewId(
                    "m4399_ope_pay_success_coupon_tv_title_obtained"));
            LinearLayout obtainedTitleLayout = (LinearLayout) contentView.findViewById(ResHelper.getViewId(
                    "m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            LinearLayout continueTitleLayout = (LinearLayout) contentView.findViewById(ResHelper.getViewId(
                    "m4399_ope_pay_success_coupon_ll_continue_title_container"));
            LinearLayout progressLayout = (LinearLayout) contentView.findViewById(ResHelper.getViewId(
                    "m4399_ope_pay_success_coupon_ll_progress"));
            
            // Set before any grid is bound, so coupon buttons created by the adapters can reach
            // this activity when tapped.
            sActivityRef = new WeakReference<>(activity);
            bindObtained(contentView, status, obtainedTitleLayout, titleObtained);
            // Must run before bindContinued, which reads the progress row's visibility to decide
            // the second grid's left padding.
            bindProgress(status, progressLayout, continueTitleLayout);
            bindContinued(contentView, progressLayout, continueTitleLayout, status);
            bindObtainRule(activity, contentView, obtainedTitleLayout, status, titleObtained);
            
            View contentRoot = contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_ll_parent"));
            // The whole coupon area is hidden when the status reports no coupons, whatever the
            // binders above decided.
            contentRoot.setVisibility(status.hasCoupons() ? View.VISIBLE : View.GONE);
        }
        
        private void bindProgress(final PayFollowUpStatus status,
                final LinearLayout progressLayout, final LinearLayout continueTitleLayout) {
            // The progress view is shown only when both coupon lists have items.
            progressLayout.setVisibility(
                    status.group1Coupons.size() == 0 || status.group2Coupons.size() == 0 ? View.GONE
                            : View.VISIBLE);
            
            // The params object is kept and mutated later inside the posted runnable.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressLayout
                    .getLayoutParams();
            // Bottom margin depends on the measured height of the continue title.
            continueTitleLayout.post(new Runnable() {
                @Override
                public void run() {
                    int dp6 = ResHelper.dpToPx(6f);
                    int dp12 = ResHelper.dpToPx(12f);
                    // Posted so the title has been measured first. For example, at a density where
                    // 14 dp is 28 px, a 100 px title gives a 72 px bottom margin; a title shorter
                    // than 14 dp, or 0 when gone, gives a negative margin.
                    int bottom = continueTitleLayout.getMeasuredHeight();
                    bottom -= ResHelper.dpToPx(14f);
                    params.setMargins(0, dp6, dp12, bottom);
                    // The margins were changed on the existing params object, so a layout pass is
                    // requested to apply them.
                    progressLayout.requestLayout();
                }
            });
        }

        /**
         * Delegates the VIP card section to PayViewBinder, using the page root as the container.
         */
        private void applyDecoration(View contentView) {
            new PayViewBinder().bindVipCard((ViewGroup) contentView);
        }

        /**
         * Fills the first coupon group. Its title container shows only when the title is
         * non-empty, and the grid only when it has items.
         */
        private void bindObtained(View contentView, final PayFollowUpStatus status,
                final LinearLayout obtainedTitleLayout, TextView titleObtained) {
            titleObtained.setText(Html.fromHtml(status.group1Title));
            obtainedTitleLayout
                    .setVisibility(TextUtils.isEmpty(status.group1Title) ?
                            View.GONE : View.VISIBLE);
            GridView exclusiveGridView = (GridView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_gv_obtained"));
            ItemAdapter<?> group1Adapter = new ItemAdapter<>(
                    exclusiveGridView,
                    status.group1Coupons,
                    CouponViewHolder.class,
                    ResHelper.getLayoutId("m4399_ope_pay_status_success_coupon_item")
            );
            exclusiveGridView.setAdapter(group1Adapter);
            exclusiveGridView
                    .setVisibility(status.group1Coupons.size() > 0 ? View.VISIBLE : View.GONE);
            // Top padding is 12 dp only when a title sits above the grid; bottom padding is 16 dp
            // only when a second group follows. Each gap therefore disappears along with its
            // neighbour.
            exclusiveGridView.setPadding(0,
                    TextUtils.isEmpty(status.group1Title) ? 0 : ResHelper.dpToPx(12f), 0,
                    status.group2Coupons.size() > 0 ? ResHelper.dpToPx(16f) : 0);
        }
        
        /**
         * Fills the second coupon group with the same item layout and holder as the first.
         */
        private void bindContinued(View contentView, LinearLayout progressLayout,
                LinearLayout titleContinue, PayFollowUpStatus status) {
            TextView titleContinueTv = (TextView) contentView.findViewById(ResHelper.getViewId(
                    "m4399_ope_pay_success_coupon_tv_title_continue"));
            titleContinueTv.setText(Html.fromHtml(status.group2Title));
            titleContinue.setVisibility(TextUtils.isEmpty(status.group2Title) ?
                    View.GONE : View.VISIBLE);
            GridView vipGridView = (GridView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_gv_continue"));
            ItemAdapter<?> group2Adapter = new ItemAdapter<>(
                    vipGridView,
                    status.group2Coupons,
                    CouponViewHolder.class,
                    ResHelper.getLayoutId("m4399_ope_pay_status_success_coupon_item")
            );
            // A left padding of 20 dp leaves room for the progress row only when bindProgress made
            // it visible; otherwise the grid starts flush at 0.
            vipGridView.setPadding(progressLayout.getVisibility() == View.VISIBLE ?
                            ResHelper.dpToPx(20f) : 0, titleContinueTv.getVisibility() == View.VISIBLE ?
                            ResHelper.dpToPx(12f) : 0,
                    0, 0);
            vipGridView.setAdapter(group2Adapter);
            vipGridView
                    .setVisibility(status.group2Coupons.size() > 0 ? View.VISIBLE : View.GONE);
        }
        
        /**
         * The coupon-box offer is the fallback when neither group has coupons. With any coupon, or
         * with an empty box button name, the offer area is hidden and nothing else is bound.
         */
        private void bindObtainRule(final AbsActivity activity, View contentView,
                LinearLayout titleObtained, PayFollowUpStatus status, TextView titleObtainedTv) {
            RelativeLayout contentObtain = (RelativeLayout) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_rl_obtain"));
            
            if (status.group1Coupons.size() > 0 || status.group2Coupons.size() > 0) {
                contentObtain.setVisibility(View.GONE);
                return;
            }
            
            PayFollowUpStatus.CouponBoxInfo coupon = status.couponBox;
            if (TextUtils.isEmpty(coupon.buttonName)) {
                contentObtain.setVisibility(View.GONE);
                return;
            }
            
            // Reuses the obtained title container for the box title, hiding it when that title is
            // empty.
            titleObtainedTv.setText(Html.fromHtml(coupon.title));
            titleObtained.setVisibility(TextUtils.isEmpty(coupon.title) ?
                    View.GONE : View.VISIBLE);
            
            TextView money = (TextView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_money"));
            TextView minRecharge = (TextView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_min_recharge"));
            TextView tvObtain = (TextView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_obtain"));
            
            money.setText(coupon.quota);
            if (!TextUtils.isEmpty(coupon.minRecharge)) {
                // A minimum of "0" shows the no-threshold text; any other non-empty value such as
                // "50" is formatted into the condition string. An empty value leaves the text as
                // laid out.
                minRecharge.setText("0".equals(coupon.minRecharge) ?
                        ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_message_pay_success_condition"),
                        coupon.minRecharge));
            }
            tvObtain.setText(coupon.buttonName);
            
            // The whole offer area opens the game box coupon page with an empty coupon id, traced
            // under the pay-success and coupon-use segments.
            contentObtain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GameBoxLauncher()
                            .withTrace(new StatKeyBuilder()
                                    .appendSegment(ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_success_complex_trace")))
                                    .appendSegment(ResHelper.getString(ResHelper.getStringId("m4399_ope_coupon_use_trace")))
                            )
                            .toCoupon("")
                            .openOnUi(activity);
                }
            });
        }
        
        /**
         * Shows the recommended activity only when status.activity is not flagged empty; otherwise
         * the section keeps its laid-out visibility.
         */
        private void bindRecommend(final AbsActivity activity, View contentView) {
            PayFollowUpStatus status = sCore.getStatusManager().getStatus();
            final PayFollowUpStatus.ActivityInfo recommend = status.activity;
            if (recommend.empty) {
                return;
            }
            
            LinearLayout recommendLayout = (LinearLayout) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_recommend_activities_ll"));
            recommendLayout.setVisibility(View.VISIBLE);
            
            RadioButton activityTitle = (RadioButton) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_recommend_activities_title"));
            activityTitle.setText(Html.fromHtml(recommend.title));
            
            NetworkImageView image = (NetworkImageView) contentView
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_recommend_activities_iv"));
            // Each tap parses the entry into an action, launches it from this activity and reports
            // statistic 111.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
                    actionInfo.parse(recommend.enter);
                    ActionRouter.launchAction(activity, actionInfo);
                    
                    StatsReporter.report(111);
                }
            });
            
            // Adjust corner radius and then display.
            NetImageLoader.getInstance().setUrl(recommend.url)
                    .setTransforms(new NetImageLoader.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable bitmapDrawable) {
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                                    .create(ResHelper.getResources(), bitmap);
                            // Corners are 4 dp in a portrait config and 8 dp otherwise; anti-alias
                            // and dither smooth the rounded edges.
                            drawable.setCornerRadius(
                                    OperateCenter.getInstance().getConfig().isPortrait() ? ResHelper.dpToPx(4.0F)
                                            : ResHelper.dpToPx(8.0F));
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);
                            return drawable;
                        }
                    }).into(image);
        }

    }
    
    /**
     * Per-item view holder for both coupon grids, passed to ItemAdapter by class. bindViews looks
     * up the child views, and bind casts each item to CouponInfo. operation is package-visible
     * because CouponUseCallback restyles it after a successful claim.
     */
    static class CouponViewHolder extends BaseHolder {
        private TextView icon;
        private TextView money;
        private TextView minRecharge;
        private TextView name;
        private TextView period;
        private TextView range;
        TextView operation;
        
        private CouponViewHolder() {
        }
        
        /**
         * A primary button gets white text on the obtain background, and any other button gets
         * orange text on the use background; empty button text hides the button. A new
         * CouponClickListener is attached on every bind, so a reused view acts on its current
         * coupon.
         */
        private void bindCoupon(PayFollowUpStatus.CouponInfo coupon) {
            final PayFollowUpStatus.CouponInfo data = coupon;
            String btnLabel = data.button.text;
            operation.setText(btnLabel);
            operation.setVisibility(
                    TextUtils.isEmpty(btnLabel) ? View.GONE : View.VISIBLE);
            boolean obtain = data.button.primary;
            operation.setTextColor(ResHelper.getColor(obtain ?
                    ResHelper.getColorId("m4399_ope_color_ffffff") :
                    ResHelper.getColorId("m4399_ope_pay_orange_ffa92d")));
            operation.setBackgroundResource(
                    obtain ? ResHelper.getDrawableId("m4399_ope_ripple_pay_success_coupon_obtain")
                    : ResHelper.getDrawableId("m4399_ope_ripple_pay_success_coupon_use"));
            operation.setOnClickListener(new CouponClickListener(this, data));
        }
        
        @Override
        protected void bindViews(View view) {
            icon = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_icon"));
            money = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_money"));
            minRecharge = (TextView) view
                    .findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_min_recharge"));
            name = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_name"));
            operation = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_operation"));
            period = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_period"));
            range = (TextView) view.findViewById(ResHelper.getViewId("m4399_ope_pay_success_coupon_tv_range"));
        }
        
        protected void bindItem(int position, PayFollowUpStatus.CouponInfo coupon) {
            // iconType 0 hides the icon; 1 selects the exclusive background, and any other value
            // the VIP background.
            int iconType = coupon.iconType;
            icon.setVisibility(iconType == 0 ? View.GONE : View.VISIBLE);
            icon.setText(coupon.iconTitle);
            icon.setBackgroundResource(iconType == 1 ?
                    ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive") :
                    ResHelper.getDrawableId("m4399_ope_coupon_shape_icon_available_vip"));
            money.setText(coupon.quota);
            if (!TextUtils.isEmpty(coupon.minRecharge)) {
                minRecharge.setText("0".equals(coupon.minRecharge) ?
                        ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_message_pay_success_condition"),
                        coupon.minRecharge));
            }
            // An empty name uses INVISIBLE rather than GONE, so the name keeps its space in the
            // layout.
            if (TextUtils.isEmpty(coupon.name)) {
                name.setVisibility(View.INVISIBLE);
            } else {
                name.setVisibility(View.VISIBLE);
                name.setText(Html.fromHtml(coupon.name));
            }
            bindCoupon(coupon);
            // The expiry and game-range rows are removed entirely when empty, and otherwise
            // formatted into their message strings.
            if (TextUtils.isEmpty(coupon.expireTime)) {
                period.setVisibility(View.GONE);
            } else {
                period.setVisibility(View.VISIBLE);
                period.setText(ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_message_coupon_period"),
                        coupon.expireTime));
            }
            if (TextUtils.isEmpty(coupon.limitGames)) {
                range.setVisibility(View.GONE);
            } else {
                range.setVisibility(View.VISIBLE);
                range.setText(ResHelper.getFormattedStringById(ResHelper.getStringId("m4399_ope_message_coupon_range"),
                        coupon.limitGames));
            }
        }
        
        @Override
        protected void bind(int position, Object object) {
            // Every adapter item must be a CouponInfo, or this cast fails.
            bindItem(position, (PayFollowUpStatus.CouponInfo) object);
        }
    }
    
    /**
     * Page for code 2, when the order result is not yet known; its navigation bar offers an entry
     * to order history.
     */
    static class InquiryFragment extends AbnormalFragmentBase {
        private boolean inquiring;
        
        /**
         * Does nothing while an inquiry is already running or when the shared state is broken. On
         * completion it clears the flag, closes the progress dialog and refreshes the page only if
         * the code has moved off 2, so an unresolved order stays on this page.
         */
        void startInquiry(Activity activity, final PayContext context) {
            if (inquiring || sCore.isBrokenState()) {
                return;
            }
            
            inquiring = true;
            final ProgressDialog dialog = ProgressDialog
                    .show(activity, ResHelper.getStringId("m4399_ope_pay_inquiring"));
            new RechargeStatusHost.RemoteStep().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    inquiring = false;
                    dialog.dismiss();
                    if (sCore.getResult().code != 2) {
                        context.refresh();
                    }
                }
            });
        }
        
        @Override
        void setupLayout(final AbsActivity activity, NavigationBar bar) {
            bar.addTool(ResHelper.getLayoutId("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showFragment(new HistoryFragment(), true);
                }
            });
        }
    }
    
    /**
     * Page for any code createFragment does not handle; its navigation bar offers an entry to the
     * FAQ.
     */
    private static class AbnormalFragment extends AbnormalFragmentBase {
        @Override
        void setupLayout(final AbsActivity activity, NavigationBar bar) {
            bar.addTool(ResHelper.getLayoutId("m4399_ope_pay_faq_entry_long"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FaqFragment.show(activity);
                }
            });
        }
        
        @Override
        void show(final AbsActivity activity, final View contentView, PayContext payContext) {
            super.show(activity, contentView, payContext);
            // After the base binding a query step runs, and on code 0 the tips are bound again so
            // they reflect state read after the query.
            new RechargeStatusHost.QueryStep().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    if (code == 0) {
                        bindTips(contentView);
                    }
                }
            });
        }
    }
    
    /**
     * Success page used for code 0 when history is to be loaded; it shows a back button and a
     * progress circle.
     */
    private static class SketchSuccessFragment extends RechargeStatusBase {
        public SketchSuccessFragment() {
            pageType = ResHelper.getLayoutId("m4399_ope_pay_status_success_fragment_sketch");
        }
        
        @Override
        void show(final AbsActivity activity, View contentView, final PayContext payContext) {
            // Does not call super.show, so no status is filled on this page.
            addBackButton(activity, contentView);
            new VipNoticeManager().scheduleNotice(activity);
            
            ImageView loadProgress = (ImageView) contentView
                    .findViewById(ResHelper.getViewId("m4399_progress_circle"));
            AnimUtils.startProgressAnim(loadProgress,
                    ResHelper.getColor(ResHelper.getColorId("m4399_color_progress")),
                    0);
            
            // The pay context is refreshed when the local step finishes, whatever code it returns.
            new RechargeStatusHost.LocalStep().execute(new OpeResultListener() {
                @Override
                public void onResult(int i, @Nullable String s) {
                    payContext.refresh();
                }
            });
        }
        
        @Override
        void setupLayout(AbsActivity activity, NavigationBar bar) {
            // Nothing to add to the navigation bar.
        }
    }
    
    /**
     * Builds a JSON extra from the button text, the action ("sdk" or "box" from
     * CouponClickListener), the coupon id, the cached game key, the SDK version and the current
     * order id, then reports it as event 110. On a JSON error the trace is printed and no event is
     * sent.
     */
    static void reportCouponClick(String couponId, String btnText, String btnAction) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("text", btnText);
            extra.put("goto", btnAction);
            extra.put("coupon_id", couponId);
            
            extra.put("gamekey", SdkFacade.getInstance().getCachedData().gameKey);
            extra.put("sdk_version", SdkFacade.getSdkVersion());
            extra.put("orderid", AppContext2.getInstance().getOrder().getOrderId());
            
            StatsReporter.reportEvent(110, extra.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
