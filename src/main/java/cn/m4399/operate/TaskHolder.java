package cn.m4399.operate;

/**
 * The event of one scheduled task: its presenter class and slot.
 */
public class TaskHolder extends Event {
    private final Class<?> presenterClass;
    private final int slot;

    public TaskHolder(Class<?> presenterClass, int slot) {
        this.presenterClass = presenterClass;
        this.slot = slot;
    }

    int slot() {
        return slot;
    }

    @Override
    public String toString() {
        return presenterClass.getName() + "#" + slot;
    }
}
