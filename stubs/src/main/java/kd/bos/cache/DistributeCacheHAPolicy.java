// Stand-in for the platform: the availability policy of a distributed cache; the in-memory stand-in has no use for it.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean readHA, boolean writeHA) {
    }
}
