package com.cyvotor.igo.javaclient.receiver;

/** A receiver that the application registers and unregisters as one of its own. */
public interface IReceiver {
	void register();

	/** May throw IllegalArgumentException when it is not registered. */
	void unregister();
}
