/*
 * Handles the unary dialog's main-button click by starting its only step with the main button's
 * first link and a UnaryStepListener.
 */
package cn.m4399.operate.main.authenticate;

import android.view.View;

class UnaryClickListener implements View.OnClickListener {
    final AuthDialogFactory.UnaryAuthDialog dialog;

    UnaryClickListener(AuthDialogFactory.UnaryAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.startFirstStep(dialog.config.mainButton.firstLink, new UnaryStepListener(this));
    }
}
