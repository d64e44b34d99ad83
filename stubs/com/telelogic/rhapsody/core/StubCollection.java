// Stand-in for the host tool's collections, not the real API: 1-based, in insertion order.
package com.telelogic.rhapsody.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StubCollection implements IRPCollection {
	private final List<Object> items = new ArrayList<>();

	public StubCollection() {
	}

	StubCollection(List<?> items) {
		this.items.addAll(items);
	}

	public void addItem(IRPModelElement item) {
		items.add(item);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int index) {
		return index >= 1 && index <= items.size() ? items.get(index - 1) : null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List toList() {
		return new LinkedList(items);
	}
}
