/*
 * Base for card-payment pages: it shows the product name, builds a grid of selectable amounts, and
 * submits through the subclass's submitPayment only after a warning dialog. bindPage wires the
 * page in a fixed order: order info, then the card inputs and confirm button, then the money grid.
 * The two card fields and the confirmPending flag are shared between the text watcher and
 * onConfirm. Any edit to a card field clears the flag, so the warning dialog appears again on the
 * next confirm. The card text is written into the same PayParams object that getOrder returns, and
 * that object is what gets submitted.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ExpandedGridView;

import java.util.ArrayList;
import java.util.List;

// The abstract class for card payment pages.
public abstract class CardPayView extends BaseRechargePage implements ChannelModel.ConfirmAction {
    /**
     * Set only in bindConfirmButton; buildRequestParams reads both fields, so the page must be
     * bound before onConfirm runs.
     */
    private EditText serialInput;
    private EditText codeInput;
    /**
     * True once the user has chosen to continue in the warning dialog; later confirms then submit
     * directly until either card field changes.
     */
    private boolean confirmPending;

    /**
     * Called from bindPage and again after each amount change in the grid, so overrides can
     * refresh whatever depends on the current money.
     */
    @Override
    protected void fillOrderInfo(@NonNull View pageView) {
        PayParams order = getOrder();
        TextView commodity = pageView.findViewById(
                ResHelper.getViewId("m4399_ope_pay_order_commodity"));
        commodity.setText(order.getProduct().getName());
    }

    protected final void bindConfirmButton(@NonNull View pageView) {
        final TextView confirmText = pageView.findViewById(
                ResHelper.getViewId("m4399_ope_pay_view_confirm_text"));
        confirmText.setText(ResHelper.getStringId("m4399_ope_pay_confirm"));
        // Starts disabled because both card fields are empty when the page is bound.
        confirmText.setEnabled(false);

        serialInput = pageView.findViewById(ResHelper.getViewId("m4399_ope_pay_card_serial"));
        codeInput = pageView.findViewById(ResHelper.getViewId("m4399_ope_pay_card_code"));

        // One watcher serves both fields, so the enabled state is recomputed from both texts
        // whichever field changed.
        TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Editing after a confirmed warning makes the next confirm show the dialog again.
                confirmPending = false;
                // Enabled only when both texts are non-empty; with serial "123" and an empty code,
                // the button stays disabled.
                confirmText.setEnabled(ArrayUtils.allNotEmpty(
                        new CharSequence[]{serialInput.getText(), codeInput.getText()}));
            }
        };
        serialInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
    }

    // Bind the money grid.
    protected final void bindMoneyGrid(@NonNull final View root) {
        final Order order = getOrder().order;
        final List<Integer> moneyList;
        // In excess mode, amounts below the order's money are dropped: product amounts 10, 30 and
        // 50 with order money 30 give a grid of 30 and 50.
        if (order.supportExcess()) {
            moneyList = new ArrayList<>();
            // Filter money list.
            for (Integer money : getOrder().getProduct().getMoneyList()) {
                if (money >= order.money()) {
                    moneyList.add(money);
                }
            }
        } else {
            // Otherwise the grid holds exactly one entry, the order's own amount.
            moneyList = new ArrayList<>();
            moneyList.add(order.money());
        }
        final ExpandedGridView moneyGrid = (ExpandedGridView) root.findViewById(ResHelper.getViewId(
                "m4399_ope_pay_card_money_grid"));
        final ItemAdapter<Integer> adapter = new ItemAdapter<>(
                moneyGrid,
                moneyList, MoneyItemHolder.class, ResHelper.getLayoutId(
                "m4399_ope_pay_card_money_item")
        );
        moneyGrid.setAdapter(adapter);
        moneyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PayParams orderInfo = getOrder();
                // Grid positions index moneyList directly, because the adapter was built from this
                // same list.
                int newMoney = moneyList.get(position);
                // Tapping the amount already selected changes nothing and does not refill the
                // order info.
                if (orderInfo.getMoney() != newMoney) {
                    adapter.select(position);
                    orderInfo.setMoney(newMoney);
                    fillOrderInfo(root);
                }
            }
        });
        // Decides which cell is drawn as selected: the one equal to the order's current money.
        adapter.setSelectedMatcher(new Predicate<Integer>() {
            @Override
            public boolean test(Integer newModal) {
                return getOrder().getMoney() == newModal;
            }
        });
    }

    /**
     * Writes the card fields into the shared PayParams itself and returns that same object.
     */
    private PayParams buildRequestParams() {
        // Mutates the shared order in place, so the card texts stay on it after this call returns.
        PayParams order = getOrder();
        order.put("kastr", serialInput.getText());
        order.put("kapwd", codeInput.getText());
        return order;
    }

    @Override
    public void bindPage(AbsActivity activity, @NonNull View root, boolean mode, boolean landscape,
                         ChannelView top, BackPressListener listener) {
        // Order matters: bindConfirmButton must run before any confirm, because it assigns the
        // fields that buildRequestParams reads.
        createBackButton(activity, root).setTitle(getOrder().getProduct().title);
        fillOrderInfo(root);
        bindConfirmButton(root);
        bindMoneyGrid(root);
    }

    @Override
    public void onConfirm(final AbsActivity activity, @Nullable PayParams order,
                          final ResultCallback4<PayResult> callback) {
        // After an earlier "go on", confirms skip the dialog; the payload always comes from
        // getOrder through buildRequestParams.
        if (confirmPending) {
            submitPayment(activity, buildRequestParams(), callback);
        } else {
            // Confirm agreements.
            ConfirmDialog dialog = new ConfirmDialog(activity,
                    new AbsDialog.DialogParams()
                            .message(ResHelper.getStringId("m4399_ope_warning"))
                            .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                            .positiveButton(ResHelper.getStringId("m4399_action_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .negativeButton(ResHelper.getStringId("m4399_action_goon"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Set before submitting so that a repeated confirm
                                            // with the same card data does not ask again.
                                            confirmPending = true;
                                            dialog.dismiss();
                                            submitPayment(activity, buildRequestParams(), callback);
                                        }
                                    })
                    , ResHelper.getStringId("m4399_ope_pay_card_confirm_message"));
            dialog.show();
        }
    }

    /**
     * Subclasses perform the actual request, using the PayParams that already carry the card
     * fields.
     */
    protected abstract void submitPayment(AbsActivity activity, PayParams order,
                                          ResultCallback4<PayResult> callback);

    static class MoneyItemHolder extends BaseHolder<Integer> {
        TextView moneyText;

        @Override
        protected void bindViews(@NonNull View convertView) {
            moneyText = convertView.findViewById(ResHelper.getViewId("m4399_item_view_container"));
        }

        @Override
        protected void bind(int position, Integer money) {
            // Appends the localized currency string to the number, so an amount of 30 becomes "30"
            // followed by that unit.
            String moneyName = money + ResHelper.getString(ResHelper.getStringId("m4399_ope_yuan"));
            moneyText.setText(moneyName);
        }
    }
}
