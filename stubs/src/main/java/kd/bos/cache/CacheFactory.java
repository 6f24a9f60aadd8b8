// Stand-in for the platform's cache factory: distributed caches, local caches and the temp-file cache, all kept in
// this process with their lifetimes.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.LocalTempFileCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, MemoryDistributeCache> regions = new ConcurrentHashMap<>();
    private final Map<String, MemoryLocalCache> locals = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryDistributeCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return locals.computeIfAbsent(region + "/" + type, k -> new MemoryLocalCache(config.getTimeout(), config.getMaxMemSize()));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
