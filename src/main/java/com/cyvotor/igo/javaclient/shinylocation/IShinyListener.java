/*
 * Common start and stop contract for each location source, plus its reported name.
 */
package com.cyvotor.igo.javaclient.shinylocation;

//-----------------------------------------------------------------------------
interface IShinyListener {
    void startListening();

    void stopListening();

    String getProviderName();
}
