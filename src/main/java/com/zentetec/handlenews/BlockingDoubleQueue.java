/*
 * A LinkedList guarded by this object's monitor, where producers add at either end and take blocks
 * until a job appears.
 */
package com.zentetec.handlenews;

import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class BlockingDoubleQueue<T> {
	private LinkedList<T> queue = new LinkedList<T>();
	
	public synchronized T take() throws InterruptedException {
		while (true) {
			T job = null;
			try {
				job = queue.removeFirst();
			} catch (NoSuchElementException e) {
				job = null;
			}
			if (job != null) {
				return job;
			} else {
				// No put ever calls notify, so take polls again every 500 ms rather than waking on
				// insertion.
				wait(500);
				continue;
			}
		}
	}

	public synchronized void put(T job) throws InterruptedException {
		queue.add(job);
	}
	
	public synchronized void putFront(T job) throws InterruptedException {
		queue.add(0, job);
	}
	
	/**
	 * Drops one existing copy of each job and then inserts all of them at the head in collection
	 * order, so queued jobs move forward instead of being duplicated.
	 */
	public synchronized void multiplePutFront(Collection<T> jobs) throws InterruptedException {
	    for (T j : jobs) {
	        queue.remove(j);
	    }
	    queue.addAll(0, jobs);
	}
	
	public synchronized void clear() {
	    queue.clear();
	}
};
