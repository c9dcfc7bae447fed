// Stand-in for the Shumei SDK's SharedPreferences store (not in the tree): the storage root names
// the preferences file and the storage name the key.
package com.ishumei.mirror.cache;

final class PrefsStore extends SharedPrefsCache {
    private final String name;
    private final String root;

    PrefsStore(String name, String root) {
        this.name = name;
        this.root = root;
    }

    @Override
    protected String getPrefsName() {
        return root;
    }

    @Override
    protected String getPrefsKey() {
        return name;
    }
}
