/*
 * Adds firmware-transfer wiring to DclClient: data source, sender, progress observer, checksum
 * delegate, reset and cancel.
 */
package com.zendevan.inreachcore;

public interface FirmwareUpdateDclClient extends DclClient
{
    void setDataSource(FwUpdateDataSource dataSource);
    void setDataSender(SendsData dataSender);
    void setProgressObserver(FwUpdateProgressObserver obs);
    void reset();
    void cancelUpdate();
    void setChecksumDelegate(ChecksumDelegate checksumDelegate);
}
