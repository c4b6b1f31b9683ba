/*
 * Base of the monitoring records, saved through the WatchDog singleton. The timestamp is fixed at
 * construction, the current time unless one is given. sNetworkMode and sVersionCode are shared
 * static state; speedTest reads sNetworkMode when it builds a record, so a later change only
 * affects records built after it.
 */
package com.dorterix.nanopage.watch;

/**
 * 监测数据的基类
 *
 */
public abstract class WatchData {

    public static String sNetworkMode = null;
    public static String sVersionCode = null;

    protected long timeStamp;

    protected WatchData() {
        this(System.currentTimeMillis());
    }

    protected WatchData(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * One tab-separated record line ending in "\n".
     */
    public abstract String getFormattedData();

    public void save() {
        WatchDog.getInstance().save(this);
    }
}
