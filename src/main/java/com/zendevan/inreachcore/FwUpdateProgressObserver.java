/*
 * Callbacks for transfer progress, restarts, receipt of the firmware and error codes.
 */
package com.zendevan.inreachcore;

public interface FwUpdateProgressObserver
{
    void transferProgress(int currentOffset, int totalSize, int throughput);
    void transferRestarted();
    void firmwareReceived();
    void firmwareUpdateError(int errorCode);
}
