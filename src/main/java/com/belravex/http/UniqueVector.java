package com.belravex.http;

import java.util.Vector;

/** Vector that ignores elements it already contains. */
public class UniqueVector extends Vector {
	@Override
	public boolean add(Object o) {
		// Membership is tested with equals, so an equal element is rejected.
		if (indexOf(o) >= 0) {
			return false;
		}
		return super.add(o);
	}
}
