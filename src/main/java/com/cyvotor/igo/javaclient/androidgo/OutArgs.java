package com.cyvotor.igo.javaclient.androidgo;

/**
 * Several return values of a functor; AndroidGo encodes each of them.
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
