/*
 * Holds one event record (network mode, event type and detail) and renders it as a single
 * tab-separated line tagged "n". The version code and timestamp columns come from WatchData.
 * Setters change the fields in place, so the line reflects whatever values are set when
 * getFormattedData is called.
 */
package com.dorterix.nanopage.watch;

/**
 * 事件数据
 * 
 *
 */
public class EventWatchData extends WatchData {

	/**
	 * 网络状态
	 */
    private String networkMode;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * 事件内容
     */
    private String eventDetail;

    public EventWatchData(long timeStamp, String networkMode, String eventType, String eventDetail) {
        super(timeStamp);
        this.networkMode = networkMode;
        this.eventType = eventType;
        this.eventDetail = eventDetail;
    }

    /**
     * The timestamp is left to WatchData's no-argument constructor.
     */
    public EventWatchData(String networkMode, String eventType, String eventDetail) {
        this.networkMode = networkMode;
        this.eventType = eventType;
        this.eventDetail = eventDetail;
    }

    public String getNetworkMode() {
        return networkMode;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
    }

    @Override
    public String getFormattedData() {
        StringBuilder result = new StringBuilder();
        // Column order is tag, version, time, network, type, detail, newline. A null field prints
        // as "null", and values must contain no tab or newline or the record splits.
        result.append("n").append("\t")
                .append(sVersionCode).append("\t")
                .append(timeStamp).append("\t")
                .append(networkMode).append("\t")
                .append(eventType).append("\t")
                .append(eventDetail).append("\n");
        return result.toString();
    }

}
