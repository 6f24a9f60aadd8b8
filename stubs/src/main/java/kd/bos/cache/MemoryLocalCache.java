// Stand-in for the platform's local cache: entries live for the configured seconds, and the oldest goes first
// once the cache holds its most entries.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class MemoryLocalCache implements LocalMemoryCache {

    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    MemoryLocalCache(int timeoutSeconds, int maxSize) {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    @Override
    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (timeoutMillis > 0 && (Long) entry[1] + timeoutMillis < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    @Override
    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    @Override
    public synchronized void remove(String key) {
        entries.remove(key);
    }

    @Override
    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
