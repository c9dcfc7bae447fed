// Stand-in for the Shumei SDK's store interfaces (not in the tree): one value kept in one place.
package com.ishumei.mirror.cache;

public interface ResourceStore {
    interface ValueStore {
        String getValue();

        void setValue(String value);
    }
}
