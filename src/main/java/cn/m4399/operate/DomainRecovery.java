/*
 * Moves request hosts to alternate domains, group by group, when errors repeat, and moves them
 * back later. register builds one DomainCycle per group, maps every domain to its group and slot,
 * and reapplies switches still pending in a properties file; until it runs, reporting is ignored
 * and only the SERVER_PROPERTY redirect can change a url. The two report methods count failures on
 * the domain a group is currently using; on the third, the group moves to its next domain, the
 * switch is recorded with a restore time one hour ahead, and the listener is notified. restoreUrl
 * rewrites a url's host to its group's current domain, and restore tasks return groups to their
 * first domain.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DomainRecovery {
    static final String RECORD_FILE_NAME = "recovery_record.properties";
    static final String SERVER_PROPERTY = "m4399.operate.server";
    private static final int ERROR_STATUS_MIN = 400;
    private static final int ERROR_CODE_MAX = -12;
    /**
     * Fair lock held by loadAll and remove while they touch the record properties.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Main-looper handler, so CycleRestoreTask runs posted here execute on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in register and read by findIndex. A domain listed twice keeps only the position
     * written last.
     */
    private final Map<String, DomainIndex> domainIndex = new ConcurrentHashMap<>();
    /**
     * Both store and cycles stay null until register runs, and isNotReady checks exactly these
     * two.
     */
    RecordStore store;
    DomainCycle[] cycles;
    private DomainChangeListener listener;

    private void log(String msg, Object... args) {
        Logger2.debugFormat(msg, args);
    }

    /**
     * Ignores urls whose host is not registered or whose code fails the predicate. Only the slot
     * the group is using is counted, so late errors from a domain already replaced do not push the
     * group further. Example: group [a, b, c] on slot 0; three qualifying reports on a bring its
     * count to 3, the threshold, so the group moves to b and the listener gets (a, b).
     */
    private void report(String url, int code, Predicate<Integer> predicate) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        if (DeviceInfo.isNoNetwork()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }

        String host = getHost(url);
        if (host == null || !predicate.test(code)) {
            return;
        }

        DomainIndex index = findIndex(host);

        if (index == null) {
            return;
        }

        DomainCycle cycle = cycles[index.groupIndex];
        int j = index.slotIndex;
        if (cycle.index != j) {
            log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }

        DomainSlot using = cycle.getSlot(j);
        using.markBroken();

        log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);
        // switchToNext resets this slot's count before moving, so coming back to it later starts
        // from zero.
        if (using.isExceeded()) {
            DomainSlot after = cycle.switchToNext();
            listener.onDomainChanged(host, after.domain);
        }
    }

    private boolean isNotReady() {
        return cycles == null || store == null;
    }

    /**
     * domains[i] is group i, and its element 0 is the primary domain. checkApis[i] is that group's
     * check api; a shorter checkApis array leaves the later groups without one, and those groups
     * then return to slot 0 only through shouldRestore on lookup.
     */
    public void register(final String[][] domains, String[] checkApis, String recordPath, @NonNull DomainChangeListener listener) {
        this.listener = listener;

        File recordFile;
        FileUtils.prepareFile(recordFile = new File(recordPath, RECORD_FILE_NAME));
        // store must be set before any DomainCycle is built, because the DomainCycle constructor
        // can write to it.
        store = new RecordStore(recordFile.getAbsolutePath());
        cycles = new DomainCycle[domains.length];

        // loadAll has already dropped records whose time has passed, so only unexpired switches
        // are reapplied.
        Map<String, Long> historyRecords = store.loadAll();

        for (int i = 0; i < domains.length; i++) {
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            cycles[i] = new DomainCycle(domains[i], checkApi, historyRecords);
            for (int j = 0; j < domains[i].length; j++) {
                domainIndex.put(domains[i][j], new DomainIndex(i, j));
            }
        }

        log("[DomainRecovery] domain registered: %s\n", domainIndex);
    }

    /**
     * Codes from 400 upward count against the domain; for example, 404 counts and 399 does not.
     */
    public void reportHighError(String url, int status) {
        report(url, status, new Predicate<Integer>() {
            @Override
            public boolean test(Integer status) {
                return status >= ERROR_STATUS_MIN;
            }
        });
    }

    /**
     * Only codes below -12 count; for example, -13 counts and -12 does not.
     */
    public void reportLowError(String url, int code) {
        report(url, code, new Predicate<Integer>() {
            @Override
            public boolean test(Integer code) {
                return code < ERROR_CODE_MAX;
            }
        });
    }

    public String restoreUrl(String url) {
        // The stand-in server, when set, takes every request whatever its domain.
        if (!TextUtils.isEmpty(System.getProperty(SERVER_PROPERTY))) return redirect(url);

        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        String host = getHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        DomainIndex index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.groupIndex];
            DomainSlot using = cycle.current();
            // A group without a check api never runs a probe, so once restoreAt has passed it is
            // reset here on the next lookup, and the domain it was using is removed from the
            // record file.
            if (cycle.shouldRestore()) {
                store.remove(using.domain);
                log("[DomainRecovery] restore domain directly: %s(%s)\n", using.domain, url);
            }
            // Read again because shouldRestore may just have reset index to 0.
            DomainSlot active = cycle.current();
            if (!active.domain.equals(host)) {
                String replaced = url.replace(host, active.domain);
                log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, replaced);
                return replaced;
            }
        }
        return url;
    }

    /**
     * With the system property set, e.g. -Dm4399.operate.server=http://127.0.0.1:34567, the
     * scheme and host (and port) of an http(s) url are replaced by it; path and query stay.
     */
    public static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^https?://[^/?#]*", server);
    }

    /**
     * Strings starting with "http" are parsed as URLs. Any other string that contains a dot is
     * taken as a bare host, and anything else gives null. A malformed URL also gives null, which
     * callers treat as an unknown host.
     */
    String getHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            }

            return url.contains(".") ? url : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Find 'domain' - this domain index within cycle info in 'cycles'.
     *
     * @return index of This domain in all
     */
    DomainIndex findIndex(String domainName) {
        return domainIndex.get(domainName);
    }

    public interface DomainChangeListener {
        void onDomainChanged(String before, String now);
    }

    /**
     * groupIndex selects the cycle in cycles, and slotIndex selects the slot inside that cycle.
     */
    static class DomainIndex {
        int groupIndex, slotIndex;

        public DomainIndex(int i, int j) {
            groupIndex = i;
            slotIndex = j;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{" + "i=" + groupIndex + ", j=" + slotIndex + '}';
        }
    }

    /**
     * Failure counter for one domain; three marks reach the threshold.
     */
    static class DomainSlot {
        private static final int DEFAULT_THRESHOLD = 3;

        final String domain;
        final int threshold;
        int count;

        DomainSlot(String domain) {
            this.domain = domain;
            threshold = DEFAULT_THRESHOLD;
            count = 0;
        }

        void markBroken() {
            count++;
            System.out.printf("Domain broken: %s, %d\n", domain, count);
        }

        boolean isExceeded() {
            return count >= threshold;
        }

        void reset() {
            count = 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "[" +
                    domain + '\'' +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + count +
                    ']';
        }
    }

    /**
     * Non-static inner class, so it uses the enclosing instance's handler, store and log. index is
     * the slot in use. restoreAt is when the group may return to slot 0, and Long.MAX_VALUE means
     * no return is pending.
     */
    class DomainCycle {
        static final long DEFAULT_DELAY = 60 * 60 * 1000; // 1 hours

        private final DomainSlot[] slots; // backup record: domain -> count
        private Runnable restoreTask;
        final String url; // check api - check primary domain is ok now
        int index = 0; // index of slots which is using, 0 is the first!
        long restoreAt = Long.MAX_VALUE; // time mills
        boolean checked = false;

        /**
         * A record for a non-primary domain means the group had switched before, so index jumps to
         * that slot and a restore is scheduled for the time that remains. Records for slot 0 are
         * ignored. If a group has several recorded domains, the last one in array order wins.
         */
        public DomainCycle(String[] domains, String checkApi, Map<String, Long> records) {
            slots = new DomainSlot[domains.length];
            url = checkApi;

            for (int i = 0; i < slots.length; i++) {
                String domain = domains[i];

                slots[i] = new DomainSlot(domain);

                if (i != 0 && records.containsKey(domain)) {
                    index = i;
                    Long after = records.get(domain);
                    if (null != after) {
                        restoreAt = after;
                        scheduleRestore(restoreAt - System.currentTimeMillis());
                    } else {
                        restoreAt = System.currentTimeMillis() + DEFAULT_DELAY;
                        scheduleRestore(DEFAULT_DELAY);
                        store.put(domain, restoreAt);
                    }
                }
            }
        }

        /**
         * Returns the group to its primary slot and cancels any pending Handler task. Failure
         * counts are left unchanged.
         */
        final void reset() {
            index = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        /**
         * Wraps around: with 3 slots, index 2 moves to 0. The record file swaps the old domain's
         * entry for the new one, due one hour ahead. On a wrap to 0 that entry names the primary
         * domain, which the constructor ignores on load, and scheduleRestore does nothing.
         */
        DomainSlot switchToNext() {
            DomainSlot before = slots[index];
            before.reset();

            // reset -> switch to next  -> schedule restore
            index++;
            index %= slots.length;

            DomainSlot now = slots[index];
            restoreAt = System.currentTimeMillis() + DEFAULT_DELAY;
            store.replace(before.domain, now.domain, restoreAt);
            scheduleRestore(DEFAULT_DELAY);

            log("[DomainRecovery] domain changed '%s' -> '%s'\n", before.domain, now.domain);
            return now;
        }

        /**
         * Returns true only for a group without a check api whose restore time has passed. In that
         * case it also resets the cycle, so the call is not read-only. Groups with a check api
         * rely on their scheduled probe instead.
         */
        boolean shouldRestore() {
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(url)) {
                reset();
                return true;
            }

            return false;
        }

        DomainSlot getSlot(int i) {
            return slots[i];
        }

        DomainSlot current() {
            return slots[index];
        }

        /**
         * Skipped when the group has no check api or already uses slot 0. Any pending task is
         * removed first, so each cycle has at most one probe queued on the Handler.
         */
        void scheduleRestore(long delay) {
            if (TextUtils.isEmpty(url) || index == 0) {
                return;
            }

            log("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n", delay, url, index);

            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }

            restoreTask = new CycleRestoreTask(this);
            handler.postDelayed(restoreTask, delay);
        }

        /**
         * Probes with a plain URLConnection on a new single-thread scheduled executor, so its task
         * runs off the main thread, unlike CycleRestoreTask. The url passes through redirect
         * first.
         */
        void scheduleCheck(long delay) {
            if (TextUtils.isEmpty(url) || index == 0) {
                return;
            }
            log("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n", delay, url, index);

            restoreTask = new Runnable() {
                @Override
                public void run() {
                    String before = current().domain;
                    log("[DomainCycle java] check primary domain use %s\n", url);
                    try {
                        URL conUrl = new URL(redirect(url));
                        URLConnection conn = conUrl.openConnection();
                        // 设置通用的请求属性
                        conn.setRequestProperty("accept", "*/*");
                        conn.setRequestProperty("connection", "Keep-Alive");
                        conn.setRequestProperty("user-agent", "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        // 建立实际的连接
                        conn.connect();

                        // 定义输入流来读取URL的响应
                        InputStream inputStream = conn.getInputStream();
                        byte[] by = new byte[inputStream.available()];
                        // checked belongs to the cycle and is never cleared, so only the first
                        // completed probe skips the response test and just extends the current
                        // domain by an hour.
                        if (!checked) {
                            checked = true;
                            extendDomain();
                        } else if (inputStream.read(by) != 0) {
                            reset();
                            log("[DomainCycle java] restored '%s'->'%s' after check", before, current().domain);
                        } else {
                            extendDomain();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void extendDomain() {
                    String domain = current().domain;
                    restoreAt = System.currentTimeMillis() + DEFAULT_DELAY;
                    log("[DomainCycle java] extend domain %s to %s\n", domain, restoreAt);
                    store.put(domain, restoreAt);
                    scheduleCheck(DEFAULT_DELAY);
                }
            };

            Executors.newSingleThreadScheduledExecutor().schedule(restoreTask, delay, TimeUnit.MILLISECONDS);

        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" + "domains=" + Arrays.toString(slots) + ", usingIndex=" + index + ", restoreAt=" + restoreAt + '}';
        }

        /**
         * Sends an unsigned GET to the check api. On success the cycle goes back to its primary
         * domain. On failure extendDomain moves restoreAt an hour ahead, records it and schedules
         * the next probe, so probing repeats hourly until a check succeeds.
         */
        class CycleRestoreTask implements Runnable {
            final DomainCycle cycle;

            CycleRestoreTask(DomainCycle cycle) {
                this.cycle = cycle;
            }

            @Override
            public void run() {
                // Captured before the request so the log can name the domain that was left.
                String before = cycle.current().domain;
                // 1, criteria: the primary domain is ok
                // 2, reset the broken status
                log("[DomainCycle] check primary domain use %s\n", cycle.url);
                HttpRequestBuilder.get()
                        .setUrl(cycle.url)
                        .setNeedSign(false)
                        .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                            @Override
                            public void onResult(AlResult<HttpResponse> result) {
                                if (result.success()) {
                                    // reset to original domain
                                    cycle.reset();
                                    log("[DomainCycle] restored '%s'->'%s' after check", before, cycle.current().domain);
                                } else {
                                    extendDomain();
                                }
                            }
                        });
            }

            final void extendDomain() {
                String domain = cycle.current().domain;
                cycle.restoreAt = System.currentTimeMillis() + DEFAULT_DELAY;
                store.put(domain, cycle.restoreAt);
                log("[DomainCycle] extend domain %s to %s\n", domain, cycle.restoreAt);
                cycle.scheduleRestore(DEFAULT_DELAY);
            }
        }
    }

    /**
     * Persists each domain with its restore time, stored as epoch milliseconds in a decimal
     * string. If FileUtils.exists reports no file at construction, props stays null: every method
     * then does nothing, and loadAll returns an empty map.
     */
    class RecordStore {

        private final String path;
        Properties props;

        public RecordStore(String path) {
            this.path = path;
            File recordFile;
            if (FileUtils.exists(recordFile = new File(path))) {
                props = PropertiesFile.load(recordFile);
            }
        }

        private boolean isLoaded() {
            return props != null;
        }

        /**
         * Entries whose time has passed are removed from the file while loading; for example, a
         * value one minute in the past is deleted and not returned. Values that cannot be parsed
         * are skipped but stay in the file. remove takes the lock again, which the reentrant lock
         * allows.
         */
        public Map<String, Long> loadAll() {
            Map<String, Long> records = new ConcurrentHashMap<>();

            if (!isLoaded()) {
                return records;
            }

            lock.lock();
            try {
                // iterate over a snapshot, expired keys are removed while looping
                for (Object key : props.keySet().toArray()) {
                    String value = (String) props.get(key);
                    if (null == value) {
                        continue;
                    }
                    try {
                        long restoreAt = Long.parseLong(value);
                        if (restoreAt < System.currentTimeMillis()) {
                            remove(key);
                            continue;
                        }
                        records.put((String) key, restoreAt);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                lock.unlock();
            }
            return records;
        }

        /**
         * Each change rewrites the whole file with the current props.
         */
        public void remove(Object key) {
            if (!isLoaded()) {
                return;
            }
            lock.lock();
            try {
                props.remove(key);
                PropertiesFile.save(new File(path), props);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the old domain's entry and adds the new one, then writes both with a single
         * save.
         */
        void replace(String before, String now, long restoreAt) {
            if (!isLoaded()) {
                return;
            }

            props.remove(before);
            props.put(now, String.valueOf(restoreAt));
            PropertiesFile.save(new File(path), props);
        }

        void put(String now, long restoreAt) {
            if (!isLoaded()) {
                return;
            }

            props.put(now, String.valueOf(restoreAt));
            PropertiesFile.save(new File(path), props);
        }
    }
}
