/*
 * Shows a dialog that lists one-key login accounts and lets the user pick one. onCreate fills in
 * the title and a count tip, then attaches a list whose adapter binds each OneKeyAuthInfo to a
 * row: a rounded network avatar, the operator name, and a label shown on the first row only.
 * Tapping a row's login view submits that entry and dismisses the dialog, while the close icon
 * cancels it. The same items list is read both by the adapter and by the row click listeners, so
 * row positions index straight into it.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.BaseHolder;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.OneKeyAuthInfo;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.network.NetImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class LoginAccountDialog extends AlertDialog {
    private final String title;
    /**
     * Package-visible so the row click listener can read the chosen entry by its position.
     */
    final List<OneKeyAuthInfo> items;

    public LoginAccountDialog(@NonNull Context context, String title,
                              List<OneKeyAuthInfo> items) {
        super(context, ResHelper.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResHelper.getLayoutId("m4399_ope_quick_auth"));

        TextView titleView = (TextView) findViewById(ResHelper.getViewId("m4399_ope_id_tv_title"));
        // The content tip is then formatted with items.size() as its only argument, so three
        // accounts fill its placeholder with 3.
        titleView.setText(title);

        ((TextView) findViewById(ResHelper.getViewId("m4399_ope_id_tv_content")))
                .setText(ResHelper.getFormattedStringById(
                        ResHelper.getStringId("m4399_ope_account_quick_auth_choice_tip"), new Object[]{items.size()}));

        ListView listView = (ListView) findViewById(ResHelper.getViewId("m4399_ope_id_lv"));
        final LinearLayout footerView = new LinearLayout(getContext());
        // 20 dp is converted to pixels for the current screen, for example 40 px at density 2.0.
        // The empty footer carries it as bottom padding, leaving space after the last row.
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext()
                .getResources().getDisplayMetrics());
        footerView.setPadding(0, 0, 0, paddingBottom);
        // Added before setAdapter, which older Android releases require for footer views.
        listView.addFooterView(footerView);
        AccountItemAdapter adapter = new AccountItemAdapter(this, listView, items,
                AccountItemViewHolder.class, ResHelper.getLayoutId("m4399_ope_quick_auth_item"));
        listView.setAdapter(adapter);


        findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() rather than dismiss(), so any cancel listener set on the dialog
                        // runs; this differs from the dismiss() used after a row tap.
                        cancel();
                    }
                });
    }

    private static class AccountItemViewHolder extends BaseHolder {
        private NetworkImageView avatarView;
        private TextView titleView;
        private TextView latestLabelView;

        @Override
        protected void bindViews(View itemView) {
            avatarView = (NetworkImageView) itemView.findViewById(ResHelper.getViewId("m4399_ope_id_img_avatar"));
            titleView = (TextView) itemView.findViewById(ResHelper.getViewId("m4399_ope_id_tv_title"));
            latestLabelView = (TextView) itemView.findViewById(ResHelper.getViewId("m4399_ope_id_tv_latest_label"));
        }

        protected void bindItem(int position, OneKeyAuthInfo raw) {
            // Loads the avatar from the URL given by getAuthCode and sends a referer header of
            // "vendor". The default drawable shows while loading and on error, and the loaded
            // bitmap is passed through the rounding transform.
            NetImageLoader
                    .create(3)
                    .setUrl(raw.getAuthCode())
                    .putHeader("referer", "vendor")
                    .setDefaultImageResId(ResHelper.getDrawableId("m4399_ope_avatar_default"))
                    .setErrorImageResId(ResHelper.getDrawableId("m4399_ope_avatar_default"))
                    .setTransforms(new NetImageLoader.DrawableTransformer[]{new NetImageLoader.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable raw) {
                            Bitmap bitmap = raw.getBitmap();
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                                    .create(ResHelper.getResources(), bitmap);
                            // A corner radius equal to the width is more than half of any side of
                            // a square bitmap, so the corners meet and a square avatar is drawn as
                            // a circle.
                            drawable.setCornerRadius(bitmap.getWidth());
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);
                            return drawable;
                        }
                    }})
                    .into(avatarView);

            titleView.setText(raw.getOperatorName());
            // Only position 0 shows the latest label. INVISIBLE rather than GONE keeps the label's
            // space, so every row keeps the same layout.
            latestLabelView.setVisibility(0 == position ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected void bind(int position, Object data) {
            // The cast assumes the adapter supplies OneKeyAuthInfo; any other type throws
            // ClassCastException.
            OneKeyAuthInfo entry = (OneKeyAuthInfo) data;
            bindItem(position, entry);
        }
    }

    private class AccountItemAdapter extends ItemAdapter<OneKeyAuthInfo> {
        final LoginAccountDialog dialog;

        AccountItemAdapter(LoginAccountDialog dialog, AbsListView listView,
                           List<OneKeyAuthInfo> data, Class<? extends BaseHolder> holder, int itemLayoutRes) {
            super(listView, data, holder, itemLayoutRes);
            this.dialog = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh listener is set on every call, because a recycled convertView still holds
            // the listener for the position it showed before.
            View view = super.getView(position, convertView, parent);
            // 设置单条账号点击
            view.findViewById(ResHelper.getViewId("m4399_ope_id_tv_login"))
                    .setOnClickListener(new AccountItemClickListener(this, position));
            return view;
        }

        class AccountItemClickListener implements View.OnClickListener {
            final AccountItemAdapter adapter;
            final int position;

            AccountItemClickListener(AccountItemAdapter adapter, int position) {
                this.adapter = adapter;
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // The entry is submitted before the dialog is dismissed. dismiss() does not go
                // through the cancel path used by the close icon.
                dialog.items.get(position).submitLogin();
                dialog.dismiss();
            }
        }
    }
}
