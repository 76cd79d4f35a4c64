package org.elmetra.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * What a stand-in of stubs/ was given, in arrival order, printed as it comes: a run reads it, a
 * test waits on it.
 */
public class Record {
	private final String mName;
	private final List<String> mItems = new ArrayList<String>();

	public Record(String name) {
		mName = name;
	}

	public synchronized void add(String item) {
		System.out.println(mName + ": " + item);
		mItems.add(item);
		notifyAll();
	}

	public synchronized List<String> items() {
		return new ArrayList<String>(mItems);
	}

	public synchronized void clear() {
		mItems.clear();
	}

	/** Waits up to five seconds for an item that contains text; returns it, or null. */
	public synchronized String await(String text) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + 5000;
		while(true) {
			for(String sItem : mItems) {
				if(sItem.contains(text))
					return sItem;
			}
			long nLeft = nEnd - System.currentTimeMillis();
			if(nLeft <= 0)
				return null;
			wait(nLeft);
		}
	}
}
