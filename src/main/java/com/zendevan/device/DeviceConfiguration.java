/*
 * Read-only description of a device: firmware version and watermark, IMEI, model, activation and
 * subscriber codes, a default tracking interval with a list of allowed intervals, and yes-or-no
 * capability answers. MessageLibDeviceConfiguration derives each answer from raw integers.
 */
package com.zendevan.device;

import java.util.List;

public interface DeviceConfiguration {

    int majorFirmwareVersion();
    int minorFirmwareVersion();

    int firmwareWatermark();

    long imei();

    int model();
    int activationState();
    int subscriberType();

    boolean supportsTrackDetails();
    boolean supportsAddressCodesInApp();
    boolean supportsAddressSizeRequest();
    boolean supportsClientMessageCodes();
    boolean supportsMessageBodySizeRequest();
    boolean supportsMessageChecks();
    boolean supportsSendingPresetsCheckinsViaBluetooth();
    boolean supportsEncryptedMessaging();
    boolean supportsWeather();

    boolean isTeamTrackingEnabled();
    boolean isBundleTrackingEnabled();

    boolean hasNavigationFeatures();

    boolean supportsBluetoothFirmwareUpdates();

    int defaultTrackingInterval();

    /**
     * The shown implementation returns an empty list when it holds no intervals.
     */
    List<Integer> inReach15TrackingIntervals();
}
