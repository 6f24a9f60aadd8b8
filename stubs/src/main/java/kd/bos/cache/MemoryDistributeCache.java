// Stand-in for the platform's Redis: one region's keys, hashes and sets in memory; a key with a lifetime is gone
// once it has passed.
package kd.bos.cache;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class MemoryDistributeCache implements DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry[1] != null && (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (T) entry[0];
    }

    @Override
    public Object get(String type, String key) {
        Map<String, String> hash = types.get(type);
        return hash == null ? null : hash.get(key);
    }

    @Override
    public void put(String key, String value) {
        store(key, value, null);
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        store(key, value, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @Override
    public void put(String key, String value, long timeout, TimeUnit unit) {
        store(key, value, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    private void store(String key, String value, Long expiresAt) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, new Object[] {value, expiresAt});
        }
    }

    @Override
    public void put(String type, String key, String value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public void remove(String type, String key) {
        Map<String, String> hash = types.get(type);
        if (hash != null) {
            hash.remove(key);
        }
    }

    @Override
    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    @Override
    public void removeType(String type) {
        types.remove(type);
    }

    @Override
    public String[] getSetValues(String key) {
        Set<String> set = sets.get(key);
        // Members come back in the order they were first added, since each set here is a
        // LinkedHashSet; Redis sets keep no order, so callers cannot count on any order there.
        return set == null ? new String[0] : set.toArray(new String[0]);
    }

    @Override
    public void addToSet(String key, String[] members) {
        sets.computeIfAbsent(key, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>())).addAll(Arrays.asList(members));
    }

    @Override
    public void removeSetValues(String key, String[] members) {
        Set<String> set = sets.get(key);
        if (set != null) {
            set.removeAll(Arrays.asList(members));
        }
    }
}
