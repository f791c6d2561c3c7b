package com.zendevan.inreachcore;

/**
 * For use with {@link StateMachine_1_5#setDataSender(SendsData)}
 */
public interface SendsData {
    /**
     * Called from the native code, to be called by implementor to send binary data to the connected
     * device.
     * @param data The data to write to the device.
     * @return The number of bytes sent.
     */
    int sendData( byte[] data );
}
