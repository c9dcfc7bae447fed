/*
 * Supplies ListStoreBase with a one-element list holding a constant that is decoded from a hex
 * string when the class loads.
 */
package com.ishumei.mirror.cache;

import com.ishumei.mirror.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class ListCache extends ListStoreBase {

    private final List<String> values;

    public ListCache() {
        values = new ArrayList<>();
        values.add(defaultValue);
    }

    private static final String defaultValue =
            StringUtils.decodeHexInverted("8c978a929a96d18b878b");

    @Override
    protected final List<String> getValues() {
        return values;
    }
}
