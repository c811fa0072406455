package com.cyvotor.igo.javaclient.androidgo;

/**
 * Several output values of one functor; AndroidGo's dispatch hands each of them to the engine as a
 * separate out-value, in order.
 */
public class OutArgs {

	private final Object[] mValues;

	public OutArgs(Object... values) {
		mValues = values;
	}

	public Object[] getValues() {
		return mValues;
	}
}
