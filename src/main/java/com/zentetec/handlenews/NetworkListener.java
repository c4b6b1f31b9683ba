/*
 * Handles connectivity-change broadcasts by choosing an HTTP proxy for whichever network is usable
 * and telling the download service whether to run. It uses the reported network, or the fallback
 * network when the reported one is disconnected. It sets the same proxy on both the shared
 * WebClient and the static Configuration, records a label in WatchData.sNetworkMode, and
 * broadcasts SUSPEND_DOWNLOAD or RESUME_DOWNLOAD. Any outcome without a connected network takes
 * the offline path: proxy cleared, label "NoNetwork", downloads suspended.
 */
package com.zentetec.handlenews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;

import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchData;

import weibo4j.Configuration;

public class NetworkListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            try {

	            Bundle bundle = intent.getExtras();
	            // If getExtras returns null, the next call throws. A missing network info is only
	            // dereferenced in the not-dead branch, where it also throws. Both cases end in the
	            // catch block.
	            NetworkInfo info = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
	            WebClient client = AppRuntime.getWebClient();
	            
            	// EXTRA_NO_CONNECTIVITY being true means no network at all, so this path never
            	// looks at the network info.
            	boolean dead = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
	            if(dead) {
	            	
	            	WatchData.sNetworkMode = "NoNetwork";
	            	// WebClient is cleared with a null host and port, while Configuration is
	            	// cleared with empty strings. Every path updates both, so the two never
	            	// disagree.
	            	client.switchProxy(null, null);
	            	
	            	Configuration.setProxy("", "");
	            	
	            	context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
	            }
	            else {
	            
		            State state = info.getState();
					if (state.equals(State.CONNECTED)) {
					
						String apnName = info.getExtraInfo();
						String networkType = info.getTypeName();
						
						// Only a MOBILE network whose extra info equals cmwap or uniwap (case
						// ignored) goes through the fixed proxy on port 80. A null type or null
						// extra info, or any other pair, connects directly.
						if(networkType == null || apnName == null) {
							
		            		client.switchProxy(null, null);
			            	Configuration.setProxy("", "");
		            	}
		            	else if(networkType.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("cmwap")) {
		            		
		            		client.switchProxy("10.0.0.172", 80);
			            	Configuration.setProxy("10.0.0.172", "80");
		            	}
		            	else if(networkType.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("uniwap")) {
		            		
		            		client.switchProxy("10.0.0.172", 80);
			            	Configuration.setProxy("10.0.0.172", "80");
		            	}
		            	else {
		            		
		            		client.switchProxy(null, null);
			            	Configuration.setProxy("", "");
		            	}
						
						// Label example: type MOBILE with extra info cmwap gives "MOBILE-cmwap".
						// With null extra info the label is just the type name. A null type with
						// non-null extra info gives "null-" followed by that info.
						if(apnName != null)
							WatchData.sNetworkMode = networkType + "-" + apnName;
						else
							WatchData.sNetworkMode = networkType;
						
		            	// A MOBILE network resumes downloads only when downloadByMobile is set,
		            	// and WIFI only when downloadByWifi is set. A null type or any other type
		            	// suspends them. The flags are read when the broadcast arrives, so a
		            	// changed preference takes effect at the next connectivity change.
		            	if(networkType == null)
		            		context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
		            	else if(networkType.equalsIgnoreCase("MOBILE")) {
		            		
		            		if(!PreferencesStore.downloadByMobile)
		            			context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
		            		else
		            			context.sendBroadcast(new Intent("com.zentetec.handlenews.RESUME_DOWNLOAD"));
		            	}
		            	else if(networkType.equalsIgnoreCase("WIFI")) {
		            		
		            		if(!PreferencesStore.downloadByWifi)
		            			context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
		            		else
		            			context.sendBroadcast(new Intent("com.zentetec.handlenews.RESUME_DOWNLOAD"));
		            	}
		            	else
		            		// Other network types suspend the download service.
		            		context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
					}
		            else if (state.equals(State.DISCONNECTED)) {
		            	
		            	// When the reported network went down, the other-network extra describes
		            	// the fallback network, if there is one. Only a connected fallback keeps
		            	// the app online.
		            	NetworkInfo otherInfo = (NetworkInfo)bundle.get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				    	if(otherInfo == null) {
				    		
			            	WatchData.sNetworkMode = "NoNetwork";
				    		client.switchProxy(null, null);
				    		Configuration.setProxy("", "");
				    		
				    		context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
				    	}
				    	else {
				    		
				    		State otherState = otherInfo.getState();
							// Applies the same proxy, label and download rules as the connected
							// branch above, this time to the fallback network.
							if (otherState.equals(State.CONNECTED)) {
							
								String apnName = otherInfo.getExtraInfo();
								String networkType = otherInfo.getTypeName();
								
								if(networkType == null || apnName == null) {
									
				            		client.switchProxy(null, null);
					            	Configuration.setProxy("", "");
				            	}
				            	else if(networkType.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("cmwap")) {
				            		
				            		client.switchProxy("10.0.0.172", 80);
					            	Configuration.setProxy("10.0.0.172", "80");
				            	}
				            	else if(networkType.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("uniwap")) {
				            		
				            		client.switchProxy("10.0.0.172", 80);
					            	Configuration.setProxy("10.0.0.172", "80");
				            	}
				            	else {
				            		
				            		client.switchProxy(null, null);
					            	Configuration.setProxy("", "");
				            	}
				            	
								if(apnName != null)
									WatchData.sNetworkMode = networkType + "-" + apnName;
								else
									WatchData.sNetworkMode = networkType;
								
				            	if(networkType == null)
				            		context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
				            	else if(networkType.equalsIgnoreCase("MOBILE")) {
				            		
				            		if(!PreferencesStore.downloadByMobile)
				            			context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
				            		else
				            			context.sendBroadcast(new Intent("com.zentetec.handlenews.RESUME_DOWNLOAD"));
				            	}
				            	else if(networkType.equalsIgnoreCase("WIFI")) {
				            		
				            		if(!PreferencesStore.downloadByWifi)
				            			context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
				            		else
				            			context.sendBroadcast(new Intent("com.zentetec.handlenews.RESUME_DOWNLOAD"));
				            	}
				            	else
				            		// Other network types suspend the download service.
				            		context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
							}
							else {
								
			            		// A fallback network that exists but is not connected counts as no
			            		// network.
			            		WatchData.sNetworkMode = "NoNetwork";
								client.switchProxy(null, null);
								
								Configuration.setProxy("", "");

								context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
							}
				    	}
	                }
		            else {
		            	
		            	// States other than CONNECTED and DISCONNECTED are treated as offline
		            	// until a later broadcast reports a connection.
		            	WatchData.sNetworkMode = "NoNetwork";
		            	client.switchProxy(null, null);
		            	
		            	Configuration.setProxy("", "");
		            	
		            	context.sendBroadcast(new Intent("com.zentetec.handlenews.SUSPEND_DOWNLOAD"));
		            }
	            }
            }
            catch(Exception e) {
            	
            	// The exception is logged and printed but not rethrown, so onReceive returns
            	// normally.
            	Utils.logException(e);
            	e.printStackTrace();
            }
		}
	}

}
