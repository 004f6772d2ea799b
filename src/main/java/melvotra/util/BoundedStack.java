package melvotra.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack that holds at most a given number of items: pushing past it drops the oldest.
 */
public class BoundedStack<T> {
	private final int d_max;
	private final ArrayDeque<T> d_items = new ArrayDeque<T>();

	public BoundedStack(int max) {
		d_max = max;
	}

	public void push(T item) {
		d_items.addLast(item);
		while (d_items.size() > d_max)
			d_items.removeFirst();
	}

	public int size() {
		return d_items.size();
	}

	/** The items, oldest first */
	public List<T> toList() {
		return new ArrayList<T>(d_items);
	}
}
