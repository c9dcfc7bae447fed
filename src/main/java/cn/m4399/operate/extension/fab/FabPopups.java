/*
 * Value types and builders for the floating ball. PopupBuilder carries the activity, logo style
 * and position into FabController2. PromptBuilder collects text and flags into a Prompt, whose
 * layout fields are filled in later. The two single-method interfaces keep a confirm on the ball
 * itself separate from a confirm on a prompt.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

class FabPopups {
    static PopupBuilder builder(Activity activity) {
        return new PopupBuilder(activity);
    }

    static class PopupBuilder {
        final Activity activity;
        /**
         * Both default to 0 when their setter is not called; createPopup sets both.
         */
        int logoStyle = 0;
        int position = 0;

        PopupBuilder(Activity act) {
            activity = act;
        }

        PopupBuilder setLogoStyle(int logoStyle) {
            this.logoStyle = logoStyle;
            return this;
        }

        /**
         * createPopup passes the ordinal of the configured window position here.
         */
        PopupBuilder setPosition(int position) {
            this.position = position;
            return this;
        }
    }

    interface ActionCallback {
        void onConfirm();
    }

    interface DismissCallback {
        void onConfirm();
    }

    static class Prompt {
        final String content;
        final String title;
        final boolean closeable;
        final boolean confirmable;
        /**
         * These fields are not set by the constructor and keep their defaults (null or 0) until
         * assigned elsewhere.
         */
        String[] buttons;
        float offsetX;
        float offsetY;
        float scale;
        /**
         * Filled by FabView's layoutLines and measureTextOffset.
         */
        String[] lines;
        int nextHeight;
        int linesHeight;
        int titleHeight;

        Prompt(PromptBuilder promptBuilder) {
            title = promptBuilder.title;
            content = promptBuilder.content;
            closeable = promptBuilder.closeable;
            confirmable = promptBuilder.confirmable;
        }
    }

    static class PromptBuilder {
        /**
         * The empty-string defaults give a prompt built without a title or content "" rather than
         * null.
         */
        String title = "";
        String content = "";
        boolean closeable = false;
        boolean confirmable = false;

        PromptBuilder setTitle(String titleString) {
            title = titleString;
            return this;
        }

        PromptBuilder setContent(String str) {
            content = str;
            return this;
        }

        PromptBuilder setCloseable(boolean block) {
            closeable = block;
            return this;
        }

        PromptBuilder setConfirmable(boolean block) {
            confirmable = block;
            return this;
        }

        /**
         * Each call returns a new Prompt that copies the builder's current values, so one builder
         * can produce several prompts.
         */
        Prompt build() {
            return new Prompt(this);
        }
    }
}
