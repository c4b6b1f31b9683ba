/*
 * Keeps app-wide runtime state and drives background work: one shared WebClient, a name-to-object
 * registry, and a prefetch controller fed from screen-change reports. When prefetch is enabled,
 * reportUserLocation takes the page's sorted headlines and queues a few of them at the front of
 * the controller's jobs. On an article view it also starts a network speed test, held to at most
 * once an hour by a timestamp kept in SharedPreferences.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Resource;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppRuntime {
	/**
	 * Created lazily by getWebClient and shared by every caller after that.
	 */
	protected static WebClient  webClient = null;
	/**
	 * Location codes for reportUserLocation. Only LOCATION_HEADLINES and LOCATION_ARTICLE cause
	 * any work.
	 */
	public final static int  LOCATION_UNKNOW = 0;
	public final static int  LOCATION_SITES = 1;
	public final static int  LOCATION_HEADLINES = 2;
	public final static int  LOCATION_ARTICLE = 3;

	/**
	 * doSpeedTest picks one of these URLs at random each time it runs.
	 */
	private static final String[] speedTestUrls = {
		"http://dns0.mirror-a.example/speedtest.txt",
		"http://dns1.mirror-a.example/speedtest.txt",
		"http://dns2.mirror-a.example/speedtest.txt",
		"http://dns3.mirror-a.example/speedtest.txt",
		"http://dns4.mirror-a.example/speedtest.txt",
		"http://dns5.mirror-a.example/speedtest.txt",
		"http://dns6.mirror-a.example/speedtest.txt",
		"http://dns7.mirror-a.example/speedtest.txt",
		"http://dns8.mirror-a.example/speedtest.txt",
		"http://dns9.mirror-a.example/speedtest.txt",
		"http://dns1.mirror-b.example/speedtest.txt",
		"http://dns2.mirror-b.example/speedtest.txt",
	};
	
	
	/**
	 * Locking on WebClient.class means two threads calling at once cannot each build their own
	 * client, so all callers get the same instance.
	 */
	public static WebClient getWebClient()
	{
		synchronized (WebClient.class)
		{
			if (webClient == null)
			{
				webClient = new WebClient();
			}
			return webClient;
		}
	}
    
    /**
     * Created eagerly when the class loads, so the constructor, and with it
     * prefetchController.start(), runs the first time AppRuntime is touched.
     */
    static AppRuntime instance = new AppRuntime();   

    
    public static AppRuntime getInstance() {   
      return instance;   
    }   

    protected PrefetchController prefetchController = null;
    /**
     * A plain HashMap with no locking, so register, get and remove give no guarantees when called
     * from several threads. A repeated name replaces the earlier object, and a missing name
     * returns null.
     */
    protected HashMap<String, Object>   registry = new HashMap<String, Object>();

    protected int lastLocation;
    
    /**
     * Starts false, so reportUserLocation does nothing until enablePreFetch(true) is called.
     */
    protected boolean isPrefetchEnabled = false;
    
	protected AppRuntime()
	{
		prefetchController = new PrefetchController();
		prefetchController.start();
		lastLocation = LOCATION_UNKNOW;
	}

    public void register(String name,Object obj)
    {
    	registry.put(name,obj);
    }

    public Object get(String name)
    {
    	return registry.get(name);
    }
    
    public void remove(String name)
    {
    	registry.remove(name);
    }
    
    public void enablePreFetch(boolean enable)
    {
    	isPrefetchEnabled = enable;
    }

    
    /**
     * webObject must be a LinkSnippetListPage. On an article view, extra must be the Integer index
     * of the headline being shown.
     */
    public void reportUserLocation(int location, Resource webObject,Object extra,Context cnx)
    {
    	if (!isPrefetchEnabled)
    		return;

    	if (location == LOCATION_HEADLINES)
    	{
    		try
    		{
    			LinkSnippetListPage page = (LinkSnippetListPage)webObject;
    			if (page != null)
    			{
    				List<NanopageReaderActivity.HeadlineWithIndex> headlines = Utils.getSortedHeadlinesFromPage(page);
    				if (headlines != null)
    				{
    					// Off Wi-Fi, or when the network mode is unknown (null), the count is cut
    					// to 1. For example, a preference of 3 on "mobile" queues only one
    					// headline.
    					int prefetchCount = PreferencesStore.prefetchCount;
    					// Only prefetch more than one item on wifi
    					if (prefetchCount > 1 && (WatchData.sNetworkMode == null || !WatchData.sNetworkMode.toLowerCase().startsWith("wifi")))
    					{
    						prefetchCount = 1;
    					}

    					List<LinkSnippet>   jobs = new ArrayList<LinkSnippet>();
    					// Queues the top prefetchCount headlines, or fewer if the page has fewer.
    					for(int i = 0;i < prefetchCount && i < headlines.size();i++)
    					{
    						jobs.add(headlines.get(i).snippet);
    					}
    					// Adding the jobs at the front lets them run before work queued earlier.
    					prefetchController.addJobsFront(jobs);
    				}
    			}
    		} catch (Exception e)
    		{
    			Utils.logException(e);
    			e.printStackTrace();
    		}
    	} else if (location == LOCATION_ARTICLE)
    	{
    		// Runs before the prefetch step, so the speed test is attempted even if the cast or
    		// the index below throws.
    		doSpeedTest(cnx);
    		
    		try
    		{
    			LinkSnippetListPage page = (LinkSnippetListPage)webObject;
    			if (page != null)
    			{
    				// A null or non-Integer extra throws here. The catch below logs it, and
    				// nothing is queued.
    				int index = (Integer)extra;
    				List<NanopageReaderActivity.HeadlineWithIndex> headlines = Utils.getSortedHeadlinesFromPage(page);
    				if (headlines != null)
    				{
    					int prefetchCount = PreferencesStore.prefetchCount;
    					// Only prefetch more than one item on wifi
    					if (prefetchCount > 1 && (WatchData.sNetworkMode == null || !WatchData.sNetworkMode.toLowerCase().startsWith("wifi")))
    					{
    						prefetchCount = 1;
    					}

    					List<LinkSnippet>   jobs = new ArrayList<LinkSnippet>();
    					// Takes the headlines after the current one. For example, index 4 with
    					// prefetchCount 3 and six headlines queues only index 5.
    					for(int i = index + 1;i < index + 1 + prefetchCount && i < headlines.size();i++)
    					{
    						jobs.add(headlines.get(i).snippet);
    					}
    					prefetchController.addJobsFront(jobs);
    				}
    			}
    		} catch (Exception e)
    		{
    			Utils.logException(e);
    			e.printStackTrace();
    		}    		
    	}
    }

    /**
     * A value of -1 means the time has not been read from preferences yet. doSpeedTest loads it on
     * its first call.
     */
    private long lastSpeedTestTime = -1;
    
    protected void doSpeedTest(final Context cnx)
    {
    	if (this.lastSpeedTestTime == -1)
		{
			SharedPreferences settings = cnx.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			// Defaults to 0 when nothing is stored, so the first test on a new install always
			// passes the hourly check.
			lastSpeedTestTime = settings.getLong("last_speed_test", 0);
		}

    	// Run at most once an hour
    	if (System.currentTimeMillis() - lastSpeedTestTime >= 60 * 60 * 1000)
    	{
    		try {
        		Runnable t = new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				// Casting to int truncates toward zero. With 12 URLs, a random value of
        				// 0.0 gives -0.01, which becomes 0, and values just under 1 give 11, so
        				// the index always stays in range.
        				int index =  (int) (Math.random() * speedTestUrls.length - 0.01);
        				if (index < 0)
        					index = 0;

        				String testUrl = speedTestUrls[index];
        				try
        				{
							HttpAccess.speedTest(testUrl);
                    	} catch (Exception e)
                    	{
                    		WatchDog.saveExceptionWatchData(new SpeedTestFailException("SpeedTestFail:" + testUrl,e));
            				e.printStackTrace();
                    	} finally
                    	{
            				// Runs whether the test succeeds or fails, so a failing URL still
            				// waits an hour. The timestamp changes only once the thread finishes,
            				// so a call made while a test is still running passes the hourly check
            				// again.
            				lastSpeedTestTime = System.currentTimeMillis();
                    		
                    		SharedPreferences settings = cnx.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
                			SharedPreferences.Editor editor = settings.edit();
                            editor.putLong("last_speed_test",System.currentTimeMillis());
                            editor.commit();
                    	}
        			}
        		};
        		
        		// Runs on its own thread so the network call does not block the caller.
        		new Thread(t).start();
        	} catch(Exception e)
        	{
        		;
        	}
    	}
    }

    
    /**
     * Wraps the failure with the tested URL in its message so the watchdog record shows which
     * mirror failed.
     */
    static class SpeedTestFailException extends Exception
    {
    	SpeedTestFailException(String info,Throwable throwable)
    	{
    		super(info,throwable);
    	}
    }
}
