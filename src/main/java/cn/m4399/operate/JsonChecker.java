/*
 * Validates a JSONObject against rules built up through chained require calls. Each rule holds a
 * key path; check resolves all keys but the last as nested objects with optNested, then tests the
 * last key on that inner object with the rule's matches. Rules run in the order added, and the
 * first failure logs the path and rule type and returns false.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonChecker {
    private final List<Rule> rules = new ArrayList<>();

    private static abstract class Rule {
        final String[] keys;

        Rule(String[] keys) {
            this.keys = keys;
        }

        abstract boolean matches(JSONObject src);

        /**
         * Needs a non-empty keys array; check never gets here for an empty path because optNested
         * returns null for it first.
         */
        String getLeafKey() {
            return keys[keys.length - 1];
        }
    }

    private static class ExistRule extends Rule {

        ExistRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean matches(JSONObject src) {
            // JSONObject.opt returns null only for a missing key, so a key holding JSONObject.NULL
            // still counts as existing.
            return src.opt(getLeafKey()) != null;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] keys) {
            super(keys);
            this.type = type;
        }

        @Override
        public boolean matches(JSONObject src) {
            Object obj = src.opt(getLeafKey());
            return type.isInstance(obj);
        }
    }

    private static class NotEmptyRule extends Rule {

        NotEmptyRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean matches(JSONObject src) {
            Object obj = src.opt(getLeafKey());
            if (obj == null) {
                return false;
            }

            // Strings must be non-empty and arrays need at least one element; any other present
            // value, including nested objects and JSONObject.NULL, passes.
            if (obj instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(obj));
            } else if (obj instanceof JSONArray) {
                return ((JSONArray) obj).length() > 0;
            }
            return true;
        }
    }

    private static class EqualRule extends Rule {
        final Object value;

        EqualRule(Object value, String[] keys) {
            super(keys);
            this.value = value;
        }

        @Override
        boolean matches(JSONObject src) {
            Object obj = src.opt(getLeafKey());
            // A string field is compared with the expected value's text, so requireEquals(200,
            // "code") accepts "200"; otherwise equals is used, so an Integer 1 does not match a
            // Long 1.
            if (obj instanceof String) {
                return obj.equals(String.valueOf(value));
            }
            return (value == null && obj == null) || (value != null && value.equals(obj));
        }
    }

    private JSONObject optNested(JSONObject src, String... keys) {
        if (keys == null || keys.length <= 0) {
            return null;
        }

        // Follows keys[0] through keys[length-2]; for ("data", "user", "name") it returns
        // src.data.user and leaves "name" to the rule, while a single key returns src itself, null
        // only if src was null.
        for (int i = 0; i < keys.length - 1; i++) {
            if (src == null) {
                return null;
            }

            src = src.optJSONObject(keys[i]);
        }
        return src;
    }

    public JsonChecker requireExists(String... keys) {
        rules.add(new ExistRule(keys));
        return this;
    }

    public JsonChecker requireType(Class<?> type, String... keys) {
        rules.add(new TypeRule(type, keys));
        return this;
    }

    public JsonChecker requireNotEmpty(String... keys) {
        rules.add(new NotEmptyRule(keys));
        return this;
    }

    public JsonChecker requireEquals(Object value, String... keys) {
        rules.add(new EqualRule(value, keys));
        return this;
    }

    public boolean check(JSONObject src) {
        // With no rules every input passes, even a null object.
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                JSONObject inner = optNested(src, rule.keys);
                if (inner == null) {
                    Logger2.errorFormat("Retrieve '%s' on src failed", Arrays.toString(rule.keys));
                    return false;
                }
                if (!rule.matches(inner)) {
                    Logger2.errorFormat("Check '%s' not passed, expect %s", Arrays.toString(rule.keys), rule.getClass().getSimpleName());
                    return false;
                }
            }
        }

        return true;
    }
}
