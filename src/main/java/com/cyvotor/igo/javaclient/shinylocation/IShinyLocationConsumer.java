/*
 * Receives the JSON messages and debug text that the location listeners send out.
 */
package com.cyvotor.igo.javaclient.shinylocation;

//-----------------------------------------------------------------------------
public interface IShinyLocationConsumer {
    public void JsonDataArrived(String json);

    public void LogDebugMessage(String message);
}
