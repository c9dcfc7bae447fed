// Stand-in for the Shumei SDK's property store (not in the tree): the value is a property of
// this process, named after the storage name.
package com.ishumei.mirror.cache;

final class PropertyStore extends SynchronizedStore {
    private final String name;

    PropertyStore(String name) {
        this.name = name;
    }

    @Override
    protected String readValue() {
        return System.getProperty(name, "");
    }

    @Override
    protected void writeValue(String value) {
        System.setProperty(name, value);
    }
}
