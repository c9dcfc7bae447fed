/*
 * Integer-coded event message, with factories for new instances and for a TaskHolder keyed on this
 * class and a caller-supplied tag.
 */
package cn.m4399.operate.main;

import android.support.annotation.Keep;

import cn.m4399.operate.Message2;
import cn.m4399.operate.TaskHolder;

@Keep
public class PublicEvent extends Message2 {
    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int what) {
        super(what);
    }

    public static TaskHolder tag(int taskTag) {
        return new TaskHolder(PublicEvent.class, taskTag);
    }

    public static PublicEvent obtain(int what) {
        return new PublicEvent(what);
    }
}
