/*
 * Consumer that hands each JSON message to GpsJsonUpdate through ServerRunner.runOnHandlerThread
 * and writes debug text through DebugLogger with the tag "shiny".
 */
package com.cyvotor.igo.javaclient.shinylocation;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

//-----------------------------------------------------------------------------
public final class ShinyLocationConsumerJNI implements IShinyLocationConsumer {
    @Override
    public void JsonDataArrived(final String shinyJson) {
        // The final parameter lets the anonymous Runnable capture the string.
        ServerRunner.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                NNG.GpsJsonUpdate(shinyJson);
            }
        });
    }

    @Override
    public void LogDebugMessage(String message) {
        DebugLogger.D3("shiny", message);
    }
}
