package com.cyvotor.igo.javaclient.functors;

/**
 * A group of Java methods that registers itself as AndroidGo functors.
 */
public interface IFunctorCollection {
	void registerFunctors();
}
