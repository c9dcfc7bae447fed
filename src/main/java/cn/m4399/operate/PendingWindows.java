package cn.m4399.operate;

import java.util.LinkedList;

/**
 * Banners waiting for the one on screen to go, oldest first.
 */
public class PendingWindows {
    private static final PendingWindows INSTANCE = new PendingWindows();
    private final LinkedList<BannerWindow> windows = new LinkedList<>();

    public static PendingWindows getInstance() {
        return INSTANCE;
    }

    public synchronized void add(BannerWindow window) {
        windows.add(window);
    }

    /**
     * @return the oldest waiting banner, removed from the queue, or null
     */
    public synchronized BannerWindow poll() {
        return windows.poll();
    }

    public synchronized void clear() {
        windows.clear();
    }
}
