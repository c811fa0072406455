package com.cyvotor.igo.javaclient.sdcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** A list of mounts or block devices. */
public class Kartonok extends ArrayList<Karton> {

	/** Stable ascending sort by the text of key; a missing value sorts as "". */
	public void sort(final String key) {
		sort(new Comparator<Karton>() {
			@Override
			public int compare(Karton a, Karton b) {
				return valueOf(a).compareTo(valueOf(b));
			}

			private String valueOf(Karton k) {
				String value = k.get(key);
				return value == null ? "" : value;
			}
		});
	}

	public void reverse() {
		Collections.reverse(this);
	}
}
