/*
 * Holds one exception record and renders it as a tab-separated line tagged "e". The trace column
 * holds either the full stack trace or its md5 digest, chosen at random each time getFormattedData
 * runs. WatchDog.saveExceptionWatchData builds these objects with tabs and newlines already
 * replaced.
 */
package com.dorterix.nanopage.watch;

import com.dorterix.nanopage.common.Utils;

import java.util.Random;

/**
 * 异常数据
 * 
 *
 */
public class ExceptionWatchData extends WatchData {
    private String networkMode;
    private String statckTrace;
    private String exceptionType;
    /**
     * One Random is shared by all instances, so every format call draws from the same sequence.
     */
    private static final Random RANDOM = new Random();

    public ExceptionWatchData(long timeStamp, String networkMode, String exceptionType, String statckTrace) {
        super(timeStamp);
        this.networkMode = networkMode;
        this.exceptionType = exceptionType;
        this.statckTrace = statckTrace;
    }

    public ExceptionWatchData(String networkMode, String exceptionType, String statckTrace) {
        this.networkMode = networkMode;
        this.exceptionType = exceptionType;
        this.statckTrace = statckTrace;
    }

    public String getNetworkMode() {
        return networkMode;
    }

    public String getStatckTrace() {
        return statckTrace;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    public void setStatckTrace(String statckTrace) {
        this.statckTrace = statckTrace;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    @Override
    public String getFormattedData() {
        // 约十分之一的情况保留完整堆栈，其余只记录其md5
        String statck = RANDOM.nextInt(10) == 0 ? statckTrace : Utils.md5(statckTrace);
        StringBuilder result = new StringBuilder();
        // nextInt(10) yields 0 to 9 and only 0 keeps the full text, so formatting the same object
        // twice can give different lines. Readers of the last column must accept either form.
        result.append("e").append("\t")
                .append(sVersionCode).append("\t")
                .append(timeStamp).append("\t")
                .append(networkMode).append("\t")
                .append(exceptionType).append("\t")
                .append(statck).append("\n");
        return result.toString();
    }


}
