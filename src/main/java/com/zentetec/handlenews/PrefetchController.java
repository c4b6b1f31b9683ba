package com.zentetec.handlenews;

import com.dorterix.nanopage.engine.LinkSnippet;

import java.util.ArrayList;
import java.util.List;

/**
 * Background prefetcher: THREAD_COUNT worker threads at minimum priority take LinkSnippets from
 * the queue and call getTargetResource() on each, waiting 500 ms between jobs.
 */
public class PrefetchController {

	private static final String LOG_TAG = "PrefetchController";
	private static final int THREAD_COUNT = 1;
	
	private byte[] stopLock = new byte[0];
	private boolean stopFlag = true;	
	private ArrayList<Thread> threads;
	private BlockingDoubleQueue<LinkSnippet> jobs;
	
	class TakeAndRun extends Thread {
				
		public TakeAndRun() {
			
		}
		
	    public void run() {
	    	
	    	while(true) {
	    		
	    		// First, acquire lock.
	    		synchronized(stopLock) {
	    			
	    			// stopFlag is checked only between jobs. A worker blocked in take() or in its
	    			// pause is woken by stop()'s interrupt.
	    			if(stopFlag)
	    				break;
	    		}
	    		
		    	try {
			    	
			    	LinkSnippet job = jobs.take();
			    	job.getTargetResource();
			    	
			    	sleep(500);
			    	
		    	} catch (InterruptedException e) {
		    		
		    		break;
		    		
		    	} catch (Exception e) {
		    		
		    		e.printStackTrace();
		    		Utils.logException(e);
		    	}
	    	}
	    }
	}
	
	public PrefetchController() {		
		
		stopFlag = true;
		threads = new ArrayList<Thread>(THREAD_COUNT);
		jobs = new BlockingDoubleQueue<LinkSnippet>();		
	}
	
	public void addJob(LinkSnippet snippet) {
		
		try {
			
			jobs.put(snippet);
			
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}
	
	public void addJobFront(LinkSnippet snippet) {
		
		try {
			
			jobs.putFront(snippet);
			
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}
	
	public void addJobsFront(List<LinkSnippet> snippets) {
		
		try {
			
			jobs.multiplePutFront(snippets);
			
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}
	
	public void start() {
		
		synchronized(stopLock) {
			
			stopFlag = false;
		}
		
		// Clear old threads.
		threads.clear();
		
		// Start all threads.
		for(int i = 0; i < THREAD_COUNT; i++) {
			
			Thread t = new TakeAndRun();
			t.setPriority(Thread.MIN_PRIORITY);
			threads.add(t);
		}
		
		for(Thread t : threads) {
			
			t.start();
		}
	}
	
	public void stop() {
		
		synchronized(stopLock) {
			
			stopFlag = true;
		}
		
		// Drops pending jobs and wakes each worker; a job already taken still runs unless the
		// interrupt ends one of its waits.
		jobs.clear();
		
		for(Thread t : threads) {
			
			t.interrupt();
		}
	}
	
	public void pause() {
		
		// TODO Pause all threads for later resuming.
	}
}
