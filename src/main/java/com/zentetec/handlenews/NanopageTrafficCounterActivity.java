/*
 * Shows the traffic totals kept by the shared TrafficCounter singleton in an expandable list, and
 * lets the user start, stop and clear counting. Each subtotal record is a group row. The detail
 * records stored under that subtotal's name are its child rows. Each button first changes the
 * counter, then calls refresh, which enables the matching button and asks the adapter to redraw;
 * onStart also calls refresh, so the screen matches the counter whenever it becomes visible.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorterix.nanopage.common.TrafficCounter;

import java.util.HashMap;
import java.util.List;

public class NanopageTrafficCounterActivity extends CustomActivity {

	/**
	 * Feeds TrafficCounter data to the ExpandableListView. Group and child rows use the same item
	 * layout and differ only in which record they display.
	 */
	private class CounterExpandableListAdapter extends BaseExpandableListAdapter {
		
		private Context mContext = null;
		private HashMap<String, List<TrafficCounter.CountRecord>> details;
		private List<TrafficCounter.CountRecord> subTotals;
		
		public CounterExpandableListAdapter(Context context) {
			
			mContext = context;
			// These fields hold references to the counter's own collections, not copies, so
			// notifyDataSetChanged redraws whatever those objects contain at that moment.
			details = trafficCounter.details;
			subTotals = trafficCounter.subTotals;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			Object ret = null;
			// Children are looked up by name: the group's subtotal name is the key into details.
			// Example: if group 0 is named "A" and details maps "A" to 3 records, childPosition 2
			// returns the third record and childPosition 3 returns null.
			TrafficCounter.CountRecord subtotalRecord = (TrafficCounter.CountRecord)getGroup(groupPosition);
			List<TrafficCounter.CountRecord> recordList = details.get(subtotalRecord.name);
			if(recordList != null) {
				if(childPosition >= 0 && childPosition < recordList.size()) {
					ret = recordList.get(childPosition);
				}
			}
			
			return ret;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions double as ids, which is consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			View result = null;
			
			TrafficCounter.CountRecord entry = (TrafficCounter.CountRecord)getChild(groupPosition, childPosition);

			// Reuses the recycled row when the list offers one and inflates the item layout
			// otherwise. All three text fields are then overwritten, so a reused row keeps no
			// stale values.
			if(convertView == null) {
				result = View.inflate(mContext, R.layout.nanopage_traffic_counter_item, null);
			}
			else {
				result = convertView;
			}
			
			TextView tvSite = (TextView)result.findViewById(R.id.name);
			tvSite.setText(entry.name);
						
			TextView tvDown = (TextView)result.findViewById(R.id.download);
			tvDown.setText(Utils.prettyBytes(entry.download));
			
			TextView tvUp = (TextView)result.findViewById(R.id.upload);
			tvUp.setText(Utils.prettyBytes(entry.upload));
			
			return result;
		}

		@Override
		public int getChildrenCount(int groupPosition) {	
			
			TrafficCounter.CountRecord subtotalRecord = (TrafficCounter.CountRecord) getGroup(groupPosition);
			List<TrafficCounter.CountRecord> recordList = details.get(subtotalRecord.name);

			// A group whose name has no entry in details appears as a row with zero children.
			return (recordList == null ? 0 : recordList.size());
		}

		@Override
		public Object getGroup(int groupPosition) {
			
			// Group order is the order of subTotals; a position outside that list throws from the
			// list itself.
			return subTotals.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			
			return subTotals.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			View result = null;			
			
			TrafficCounter.CountRecord entry = (TrafficCounter.CountRecord)getGroup(groupPosition);

			if(convertView == null) {
				result = View.inflate(mContext, R.layout.nanopage_traffic_counter_item, null);
			}
			else {
				result = convertView;
			}
			
			TextView tvSite = (TextView)result.findViewById(R.id.name);
			tvSite.setText(entry.name);
						
			TextView tvDown = (TextView)result.findViewById(R.id.download);
			tvDown.setText(Utils.prettyBytes(entry.download));
			
			TextView tvUp = (TextView)result.findViewById(R.id.upload);
			tvUp.setText(Utils.prettyBytes(entry.upload));
			
			return result;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
	}
	
	private CounterExpandableListAdapter mAdapter = null;
	private ExpandableListView mListView = null;
	private Button mStartButton = null;
	private Button mStopButton = null;
	private Button mRefreshButton = null;
	private Button mClearButton = null;
	
	private TrafficCounter trafficCounter = TrafficCounter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme must be applied before setContentView inflates the layout, or the views are
        // built with the default theme. The black flag takes precedence over the skin, and an
        // unrecognised skin name falls back to the custom title bar theme.
        if (PreferencesStore.currentThemeBlack) {
        	setTheme(R.style.Theme_Black_Custom);
        }
        else {
        	if(PreferencesStore.currentSkin.equals("pink"))
        		setTheme(R.style.Theme_Light_PINK);
        	else if(PreferencesStore.currentSkin.equals("black"))
        		setTheme(R.style.Theme_Light_BLACK);
        	else if(PreferencesStore.currentSkin.equals("red"))
        		setTheme(R.style.Theme_Light_RED);
        	else
        		setTheme(R.style.Theme_Light_CustomeTitleBar);
        }
        
        setContentView(R.layout.nanopage_traffic_counter);
        
        mListView = (ExpandableListView)findViewById(R.id.traffic_counter);
		mAdapter = new CounterExpandableListAdapter(this);
		mListView.setAdapter(mAdapter);
        
        mStartButton = (Button)findViewById(R.id.start);
        mRefreshButton = (Button)findViewById(R.id.refresh);
        mClearButton = (Button)findViewById(R.id.clear);
        mStopButton = (Button)findViewById(R.id.stop);
        
        mStartButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each handler changes counter state before calling refresh, so refresh sees the
				// new enabled state when it toggles the buttons.
				turnOn();
				refresh();
			}
		});
        
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				refresh();
			}
		});
        
        mStopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				turnOff();
				refresh();
			}
		});
        
        mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clearing leaves the saved enable_traffic_counter setting untouched; refresh then
				// redraws from the counter's collections.
				trafficCounter.clear();
				refresh();
			}
		});
    }
    
    @Override
    public void onStart() {
    	super.onStart();

    	// Refreshing on every start brings the buttons and counts up to date after the counter
    	// changed while this screen was hidden.
    	refresh();
    }
    
    public void turnOn() {
		// Turns counting on in verbose mode, then writes the choice under enable_traffic_counter
		// in nanopage_config, the file and key that PreferencesStore.loadPreferences reads. A
		// failed write is only printed, so the counter stays on for this run even though the
		// setting is not saved.
		trafficCounter.turnOn(TrafficCounter.MODE_VERBOSE);
		
		// Save data.
		try {
			
	  		SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
	  		SharedPreferences.Editor editor = settings.edit();
	  		editor.putBoolean("enable_traffic_counter", true);
			editor.commit();
		}	
		catch(Exception e) {
			
			e.printStackTrace();
		}
    }
    
    public void turnOff() {
		// Mirrors turnOn: stops counting and stores false under the same key.
		trafficCounter.turnOff();
		
		// Save data.
		try {
	  		SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
	  		SharedPreferences.Editor editor = settings.edit();
	  		editor.putBoolean("enable_traffic_counter", false);
			editor.commit();
		}	
		catch(Exception e) {
			
			e.printStackTrace();
		}
    }
    
	public void refresh() {
		
		// Exactly one of the start and stop buttons is enabled at a time, chosen by whether the
		// counter is running.
		if(trafficCounter.isEnabled()) {
			
			mStartButton.setEnabled(false);
			mStopButton.setEnabled(true);
		}
		else {
			
			mStartButton.setEnabled(true);
			mStopButton.setEnabled(false);
		}
    	
    	// Notify list view to update display.
    	mAdapter.notifyDataSetChanged();
	}
}
