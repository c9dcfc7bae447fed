// Stand-in for the Shumei SDK's main device-id store (not in the tree): a key in the app's
// SharedPreferences.
package com.ishumei.mirror.cache;

final class ContentStore extends SharedPrefsCache {

    @Override
    protected String getPrefsName() {
        return "smsdk";
    }

    @Override
    protected String getPrefsKey() {
        return "deviceId";
    }
}
