// Stand-in for the Shumei SDK's Android system-property store (not in the tree). An app cannot
// set system properties, so nothing is ever stored there and reads give "".
package com.ishumei.mirror.cache;

final class SystemPropStore extends SynchronizedStore {

    @Override
    protected String readValue() {
        return "";
    }

    @Override
    protected void writeValue(String value) {
    }
}
