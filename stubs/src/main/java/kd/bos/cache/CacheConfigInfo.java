// Stand-in for the platform: the settings of a local memory cache (lifetime in seconds, most entries).
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
