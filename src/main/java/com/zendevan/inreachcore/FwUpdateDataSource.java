/*
 * Supplies firmware: metadata looked up by a request GUID, and image bytes read by offset and
 * length.
 */
package com.zendevan.inreachcore;

public interface FwUpdateDataSource
{
    public interface FirmwareInfo {
        int size();
        byte[] checksum();
        int watermark();
        int downloadStatus();
    }

    void firmwareInfoRequested(long requestGuid);
    FirmwareInfo getFirmwareInfo(long requestGuid);


    byte[] readChunk(int offset, int length);
}
