// Stand-in for the platform: the distributed (Redis) cache of a region, with plain keys, hashes ("types") and sets.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

    <T> T get(String key);

    Object get(String type, String key);

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    void put(String key, String value, long timeout, TimeUnit unit);

    void put(String type, String key, String value);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    String[] getSetValues(String key);

    void addToSet(String key, String[] values);

    void removeSetValues(String key, String[] values);
}
