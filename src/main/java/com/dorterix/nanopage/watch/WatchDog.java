/*
 * Sends every watch record to one sink through a process-wide singleton. A caller can install its
 * own Saver; until then, or after passing null, each record's formatted line goes to the debug
 * log. The static helper turns a Throwable into an ExceptionWatchData whose text fits one record
 * line and saves it.
 */
package com.dorterix.nanopage.watch;

import com.dorterix.nanopage.common.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * 统一的数据保存接口
 */
public class WatchDog {

    private static WatchDog sInstance;

    /**
     * Fallback sink that writes the formatted line to the debug log under the tag "WatchData".
     */
    private Saver defaultSaver = new Saver() {
        @Override
        public void save(WatchData data) {
            Log.d("WatchData", data.getFormattedData());
        }
    };

    protected Saver saver = null;

    /**
     * Created lazily; synchronized so that concurrent first calls still share one instance.
     */
    public synchronized static WatchDog getInstance() {
        if (sInstance == null) {
            sInstance = new WatchDog();
        }
        return sInstance;
    }
    
    private WatchDog(){}

    public interface Saver {
        void save(WatchData data);
    }

    public void setSaver(Saver saver) {
        this.saver = saver;
    }

    /**
     * Passing null to setSaver brings back the logging fallback.
     */
    public void save(WatchData data) {
        if (saver != null) {
            saver.save(data);
        } else {
            defaultSaver.save(data);
        }
    }

    /**
     * 保存异常信息
     * 
     * @param exception
     */
    public static void saveExceptionWatchData(Throwable exception) {
        try {
            StringWriter sw = new StringWriter();
            @SuppressWarnings("resource")
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            // Newlines and tabs are replaced so the type and the trace fit in one tab-separated record line.
            String strException = sw.toString().replace('\n', ';').replace('\t', ' ');
            // The network mode is read from WatchData's static field at the moment the exception
            // is reported.
            ExceptionWatchData exceptionWatchData = new ExceptionWatchData(WatchData.sNetworkMode,
                    exception.toString().replace('\n', ';').replace('\t', ' '), strException);
            exceptionWatchData.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
