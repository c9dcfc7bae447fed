/*
 * Handles the AND dialog's main-button click by starting its first step with the main button's
 * first link and an AndFirstStepListener.
 */
package cn.m4399.operate.main.authenticate;

import android.view.View;

class AndAuthClickListener implements View.OnClickListener {
    final AuthDialogFactory.AndAuthDialog dialog;

    AndAuthClickListener(AuthDialogFactory.AndAuthDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.startFirstStep(dialog.config.mainButton.firstLink, new AndFirstStepListener(this));
    }
}
