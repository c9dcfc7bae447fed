/*
 * Wraps the reads and writes of subclasses in a fair read-write lock, so many readers can share
 * access while each write is exclusive.
 */
package com.ishumei.mirror.cache;

import android.text.TextUtils;

import com.ishumei.mirror.cache.ResourceStore;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Synchronized base class for value storage with read-write lock
 */
abstract class SynchronizedStore implements ResourceStore.ValueStore {

    /**
     * Fair mode hands the lock to waiting threads in roughly the order they arrived.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    protected abstract String readValue();

    protected abstract void writeValue(String value);

    @Override
    public final String getValue() {
        try {
            // A reader waits at most 50 ms; on timeout or interruption it gets an empty string
            // instead of blocking its caller.
            if (!lock.readLock().tryLock(50, TimeUnit.MILLISECONDS)) {
                return "";
            }

            try {
                return readValue();
            } finally {
                lock.readLock().unlock();
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    @Override
    public void setValue(String value) {

        // Null or empty values are dropped, so a store can never be cleared through setValue.
        if (TextUtils.isEmpty(value)) {
            return;
        }

        try {
            // Unlike reads, writes wait for the lock without a timeout, and any exception from
            // writeValue is swallowed.
            lock.writeLock().lock();
            writeValue(value);
        } catch (Exception ignored) {
        } finally {
            lock.writeLock().unlock();
        }
    }
}
