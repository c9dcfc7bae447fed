/*
 * Gathers string properties in one map; each setter returns the builder for chaining, and a later
 * value for a key replaces the earlier one.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra properties of a config, sent with the login's token exchange.
 */
public class BaseConfigBuilder {
    private final Map<String, String> extraParams = new HashMap<>();

    public BaseConfigBuilder setProperty(String key, String value) {
        extraParams.put(key, value);
        return this;
    }

    public BaseConfigBuilder setProperties(Map<String, String> properties) {
        extraParams.putAll(properties);
        return this;
    }

    public Map<String, String> getExtraParams() {
        // Returns the field itself, so changes the caller makes to it show up in the builder.
        return extraParams;
    }
}
