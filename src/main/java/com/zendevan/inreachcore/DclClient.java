/*
 * Byte-stream client contract: push received bytes, send bytes, pump events.
 */
package com.zendevan.inreachcore;

public interface DclClient
{
    void serviceEventLoop();
    void setFlowControlEnabled(boolean enabled);
    long sendData(byte[] data);
    void receivedData(byte[] data);
}
