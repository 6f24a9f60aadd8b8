// Stand-in for the platform: the availability policy of a distributed cache; the in-memory stand-in keeps it only.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean readHA;
    private final boolean writeHA;

    public DistributeCacheHAPolicy(boolean readHA, boolean writeHA) {
        this.readHA = readHA;
        this.writeHA = writeHA;
    }

    public boolean isReadHA() {
        return readHA;
    }

    public boolean isWriteHA() {
        return writeHA;
    }
}
