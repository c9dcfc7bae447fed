package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Lets the bind-phone page's script call the fragment's onResult and result under the given name.
 */
class BindPhoneJsBridge {
    static void register(HtmlFragment fragment, String name) {
        fragment.webView.addJsInterface(fragment, name);
    }
}
