package com.cyvotor.igo.javaclient.functors;

/** Java methods that the engine calls by name, registered with AndroidGo together. */
public interface IFunctorCollection {
	void registerFunctors();
}
