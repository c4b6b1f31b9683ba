/*
 * Holds one network transfer sample (network mode, hashed URL, byte size, interval) and renders it
 * as a tab-separated line tagged "s". The cdn value is optional and only adds a column when set.
 * Readers therefore see eight or nine fields per line.
 */
package com.dorterix.nanopage.watch;

/**
 * 网络速度数据
 * 
 *
 */
public class SpeedWatchData extends WatchData {

    private long size;
    private long interval;
    private String md5Url;
    private String networkMode;

    /**
     * Neither constructor sets this, so it stays null unless setCdn is called.
     */
    private String cdn;

    public SpeedWatchData(long timeStamp, String networkMode, String md5Url, long size, long interval) {
        super(timeStamp);
        this.networkMode = networkMode;
        this.md5Url = md5Url;
        this.size = size;
        this.interval = interval;
    }

    public SpeedWatchData(String networkMode, String md5Url, long size, long interval) {
        this.networkMode = networkMode;
        this.md5Url = md5Url;
        this.size = size;
        this.interval = interval;
    }

    public String getNetworkMode() {
        return networkMode;
    }

    public String getMd5Url() {
        return md5Url;
    }

    public long getSize() {
        return size;
    }

    /**
     * The getter and setter are spelled "Intervel" but read and write the interval field.
     */
    public long getIntervel() {
        return interval;
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    public void setMd5Url(String md5Url) {
        this.md5Url = md5Url;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIntervel(long interval) {
        this.interval = interval;
    }

    public String getCdn() {
        return cdn;
    }

    public void setCdn(String cdn) {
        this.cdn = cdn;
    }

    @Override
    public String getFormattedData() {
        StringBuilder result = new StringBuilder();
        // After the timestamp a fixed "o" column is written before the network mode.
        result.append("s").append("\t")
                .append(sVersionCode).append("\t")
                .append(timeStamp).append("\t")
                .append("o").append("\t")
                .append(networkMode).append("\t")
                .append(md5Url).append("\t")
                .append(size).append("\t")
                .append(interval);

        // With cdn set, the line has nine fields (s, version, time, o, network, url, size,
        // interval, cdn); otherwise it has eight.
        if (cdn != null) {
            result.append("\t").append(cdn);
        }

        result.append("\n");

        return result.toString();
    }
}
