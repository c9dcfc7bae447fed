// Stand-in for the Shumei SDK's list-backed store (not in the tree): the newest value is first.
package com.ishumei.mirror.cache;

import java.util.List;

abstract class ListStoreBase implements ResourceStore.ValueStore {

    protected abstract List<String> getValues();

    @Override
    public synchronized String getValue() {
        List<String> values = getValues();
        return values.isEmpty() ? "" : values.get(0);
    }

    @Override
    public synchronized void setValue(String value) {
        getValues().add(0, value);
    }
}
