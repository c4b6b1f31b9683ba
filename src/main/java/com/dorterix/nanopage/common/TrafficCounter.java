/*
 * Adds up upload and download byte counts per category and per site in one shared instance. A
 * caller first tags a URL with addLabel, then reports its bytes with log. log adds them to the
 * TOTAL row, to the matching category row and, when the label has a site, to that site's row in
 * details, and then releases one use of the label. Nothing is counted while disabled, and in
 * verbose mode each log call also keeps a raw Record.
 */
package com.dorterix.nanopage.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TrafficCounter
{
	public static final String CAT_STAT = "监测数据";
	public static final String CAT_OFFLINE = "离线下载";
	public static final String CAT_READ = "阅读";
	public static final String CAT_OTHER = "其他";
	
	public static final int MODE_SIMPLE = 1;
	public static final int MODE_VERBOSE = 2;
	
	private static TrafficCounter sInstance = null;
	protected int mode = MODE_SIMPLE;
	protected boolean isEnabled = false;
	protected List<Record> records = null;
	/**
	 * Maps a URL to its label. UrlLabel.count lets repeated addLabel calls for one URL last
	 * through as many log calls.
	 */
	private HashMap<String, UrlLabel> urlLabels = null;
	
	/**
	 * After clear, index 0 is the TOTAL row and the next rows hold one category each.
	 */
	public ArrayList<CountRecord> subTotals = null;
	public HashMap<String, List<CountRecord>> details = new HashMap<String, List<CountRecord>>();
	
	public static final class Record
	{
		String url;
		long upload;
		long download;
		
		public Record(String u, long ul, long d){
			url = u;
			download = d;
			upload = ul;
		}
	}
	
	public static class CountRecord
	{
		public String name;
		public long download;
		public long upload;
		
		public CountRecord(String n, long d, long u)
		{
			name = n;
			download = d;
			upload = u;
		}
	}

	static class UrlLabel
	{
		String category;
		String site;
		int count = 0;
		public UrlLabel(String cat, String s)
		{
			category = cat;
			site = s;
			count = 0;
		}
	}

	private TrafficCounter(){
		isEnabled = false;
		mode = MODE_SIMPLE;
		records = new LinkedList<Record>();
		details = new HashMap<String, List<CountRecord>>();
		
		urlLabels = new HashMap<String, UrlLabel>();
		subTotals = new ArrayList<CountRecord>();
		// clear needs subTotals, details and records to exist, so it runs last; clear leaves
		// urlLabels untouched.
		clear();
	}
	
	public boolean isEnabled()
	{
		return isEnabled;
	}
	
	public synchronized static TrafficCounter getInstance(){
		if (sInstance == null){
			sInstance = new TrafficCounter();
		}
		return sInstance;
	}
	
	public void turnOn(int aMode){
		this.isEnabled = true;
		this.mode = aMode;
	}
	
	public void turnOff(){
		this.isEnabled = false;
	}
	
	public synchronized List<Record> getRecords(){
		return records;
	}
	
	public synchronized void clear()
	{	
		subTotals.clear();
				
		subTotals.add(new CountRecord("TOTAL", 0, 0));
		subTotals.add(new CountRecord(CAT_READ, 0, 0));
		subTotals.add(new CountRecord(CAT_OFFLINE, 0, 0));
		subTotals.add(new CountRecord(CAT_STAT, 0, 0));
		subTotals.add(new CountRecord(CAT_OTHER, 0, 0));
		
		details.clear();
		records.clear();
	}
	
	public synchronized void addLabel(String url, String category, String site)
	{
		if (!isEnabled) return;
		
		if (!urlLabels.containsKey(url))
		{
			UrlLabel label = new UrlLabel(category, site);
			urlLabels.put(url, label);
		}
		// Example: two addLabel calls for one URL give count 2; the first log leaves 1 and the
		// second removes the entry.
		urlLabels.get(url).count++;
	}
	
	public synchronized void log(String url, long download, long upload)
	{
		if (!isEnabled) return;
		
		// An unlabelled URL gets a throwaway CAT_OTHER label with a null site, so its bytes reach
		// TOTAL and CAT_OTHER but never details.
		UrlLabel label = getLabel(url);
		Log.d("debug", url+" "+download+" "+upload + "/" + label.category + "/" + label.site);
		subTotals.get(0).download += download;
		subTotals.get(0).upload += upload;
		
		// Example: download 100 and upload 20 for a CAT_READ label with site s add 100/20 to
		// TOTAL, to the CAT_READ row and to the s row under details[CAT_READ].
		for (int i = 0; i < subTotals.size(); i ++)
		{
			if (subTotals.get(i).name.equals(label.category))
			{
				subTotals.get(i).download += download;
				subTotals.get(i).upload += upload;
				
				if (label.site != null)
				{
					if (!details.containsKey(label.category))
						details.put(label.category, new ArrayList<CountRecord>());
					
					List<CountRecord> recs = details.get(label.category);
					int j = 0;
					for (j = 0; j < recs.size(); j ++)
					{
						if (recs.get(j).name.equals(label.site))
						{
							recs.get(j).download += download;
							recs.get(j).upload += upload;
							break;
						}
					}
					// j reaches recs.size() only when no row matched, so a new site row starts
					// with this call's bytes.
					if (j >= recs.size())
						recs.add(new CountRecord(label.site, download, upload));
				}
			}
		}
		
		if (mode == MODE_VERBOSE)
			records.add(new Record(url, upload, download));
		
		// Gives back the one use taken by addLabel; URLs that were never labelled are ignored.
		removeLabel(url);
	}
	
	UrlLabel getLabel(String url)
	{
		if (!urlLabels.containsKey(url))
			return new UrlLabel(CAT_OTHER, null);
		else return urlLabels.get(url);
	}
	
	void removeLabel(String url)
	{
		if (urlLabels.containsKey(url))
		{
			urlLabels.get(url).count--;
			if (urlLabels.get(url).count == 0)
				urlLabels.remove(url);
		}
	}
}
