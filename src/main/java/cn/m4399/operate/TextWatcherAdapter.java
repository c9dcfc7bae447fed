package cn.m4399.operate;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Empty text watcher: subclasses override only what they watch.
 */
public class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
