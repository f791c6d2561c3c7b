/*
 * Immutable DeviceConfiguration built from the raw integers given to the constructor or to
 * newInstance(). Most capability answers are computed on each call rather than stored. Some test
 * single bits of supportedFeatures through hasFeature(), others test bits of
 * deviceConfigurationConfigurationFlags, and encryption tests the lowest bit of binaryDataTypes.
 * Message checks and track details compare dclVersion with fixed thresholds, while navigation
 * needs both a flag bit and a minimum version. The messageLib* accessors return the raw values,
 * while activationState() collapses its value to 0 or 1. The interval array is copied on the way
 * in and on the way out.
 */
package com.zendevan.inreachcore;

import com.zendevan.device.DeviceConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageLibDeviceConfiguration implements DeviceConfiguration {
    private final int majorFirmwareVersion;
    private final int minorFirmwareVersion;
    private final int firmwareWatermark;
    private final long imei;
    private final int messageLibModel;
    private final int messageLibSubscriberType;
    private final int messageLibActivationState;
    /**
     * Feature bit mask read only through hasFeature(): 0x40 for address codes, 0x80 for client
     * message codes, 0x100 for address size, 0x200 for body size and 0x2000 for weather.
     */
    private final int supportedFeatures;
    /**
     * Flag bit mask tested directly: 0x20 for navigation (together with dclVersion), 0x40 for
     * bundle tracking, 0x80 for team tracking, 0x200 for Bluetooth firmware updates and 0x400 for
     * sending presets and check-ins.
     */
    private final int deviceConfigurationConfigurationFlags;
    /**
     * Never null. The constructor replaces null with an empty array and stores a clone of anything
     * else.
     */
    private final int[] inReach15TrackingIntervalsArray;
    private final int defaultTrackingInterval;
    /**
     * Compared as a plain integer against 0x10006, 0x10008 and 0x10009. A value of 0x10008 passes
     * the first two tests but not the track-details test.
     */
    private final int dclVersion;
    private final int binaryDataTypes;

    /**
     * Everything is zero, so every supports/has/is answer is false, activationState() is 0 and the
     * interval list is empty.
     */
    public MessageLibDeviceConfiguration() {
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, new int[0], 0, 0, 0);
    }

    public MessageLibDeviceConfiguration(int majorFirmwareVersion,
                                         int minorFirmwareVersion,
                                         int firmwareWatermark,
                                         long imei,
                                         int messageLibModel,
                                         int messageLibSubscriberType,
                                         int messageLibActivationState,
                                         int supportedFeatures,
                                         int deviceConfigurationConfigurationFlags,
                                         int[] inReach15TrackingIntervalsArray,
                                         int defaultTrackingInterval,
                                         int dclVersion,
                                         int binaryDataTypes) {
        this.majorFirmwareVersion = majorFirmwareVersion;
        this.minorFirmwareVersion = minorFirmwareVersion;
        this.firmwareWatermark = firmwareWatermark;
        this.imei = imei;
        this.messageLibModel = messageLibModel;
        this.messageLibSubscriberType = messageLibSubscriberType;
        this.messageLibActivationState = messageLibActivationState;
        this.supportedFeatures = supportedFeatures;
        this.deviceConfigurationConfigurationFlags = deviceConfigurationConfigurationFlags;
        // The clone stops later edits to the caller's array from changing this object. Null
        // becomes an empty array, so later code never sees null.
        this.inReach15TrackingIntervalsArray = inReach15TrackingIntervalsArray == null ? new int[0] : inReach15TrackingIntervalsArray.clone();
        this.defaultTrackingInterval = defaultTrackingInterval;
        this.dclVersion = dclVersion;
        this.binaryDataTypes = binaryDataTypes;
    }

    /**
     * Same as the 13-argument constructor, with the same argument order.
     */
    public static MessageLibDeviceConfiguration newInstance(int majorFirmwareVersion,
                                                            int minorFirmwareVersion,
                                                            int firmwareWatermark,
                                                            long imei,
                                                            int messageLibModel,
                                                            int messageLibSubscriberType,
                                                            int messageLibActivationState,
                                                            int supportedFeatures,
                                                            int deviceConfigurationConfigurationFlags,
                                                            int[] inReach15TrackingIntervalsArray,
                                                            int defaultTrackingInterval,
                                                            int dclVersion,
                                                            int binaryDataTypes) {
        return new MessageLibDeviceConfiguration(majorFirmwareVersion,
                minorFirmwareVersion,
                firmwareWatermark,
                imei,
                messageLibModel,
                messageLibSubscriberType,
                messageLibActivationState,
                supportedFeatures,
                deviceConfigurationConfigurationFlags,
                inReach15TrackingIntervalsArray,
                defaultTrackingInterval,
                dclVersion,
                binaryDataTypes);
    }

    @Override
    public int majorFirmwareVersion() {
        return majorFirmwareVersion;
    }

    @Override
    public int minorFirmwareVersion() {
        return minorFirmwareVersion;
    }

    @Override
    public int firmwareWatermark() {
        return firmwareWatermark;
    }

    @Override
    public long imei() {
        return imei;
    }

    public int messageLibModel() {
        return messageLibModel;
    }

    /**
     * Returns the same stored value as messageLibModel().
     */
    @Override
    public int model() {
        return messageLibModel;
    }

    public int messageLibSubscriberType() {
        return messageLibSubscriberType;
    }

    @Override
    public int subscriberType() {
        return messageLibSubscriberType;
    }

    public int messageLibActivationState() {
        return messageLibActivationState;
    }

    @Override
    public int activationState() {
        // Raw values 1 and 2 both map to 1, and every other value maps to 0. For example, raw 2
        // gives 1, while raw 0 and raw 3 give 0.
        return (messageLibActivationState == 1 || messageLibActivationState == 2) ? 1 : 0;
    }

    public int supportedFeatures() {
        return supportedFeatures;
    }

    public int deviceConfigurationConfigurationFlags() {
        return deviceConfigurationConfigurationFlags;
    }

    /**
     * Returns a fresh clone on each call, so writing into the result leaves the stored intervals
     * unchanged.
     */
    public int[] inReach15TrackingIntervalsArray() {
        return inReach15TrackingIntervalsArray.clone();
    }

    @Override
    public List<Integer> inReach15TrackingIntervals() {
        // The empty case returns Collections.emptyList(), which rejects modification. Otherwise
        // the caller gets a new ArrayList it may change. For example, stored {60, 300} gives [60,
        // 300].
        if (inReach15TrackingIntervalsArray.length == 0) {
            return Collections.emptyList();
        }
        final List<Integer> intervals = new ArrayList<>(inReach15TrackingIntervalsArray.length);
        for (int interval : inReach15TrackingIntervalsArray) {
            intervals.add(interval);
        }
        return intervals;
    }

    @Override
    public int defaultTrackingInterval() {
        return defaultTrackingInterval;
    }

    public int dclVersion() {
        return dclVersion;
    }

    public int binaryDataTypes() {
        return binaryDataTypes;
    }

    @Override
    public boolean hasNavigationFeatures() {
        // Both conditions must hold. With flags 0x20 and dclVersion 0x10005 this returns false,
        // and with dclVersion 0x10006 it returns true.
        return (deviceConfigurationConfigurationFlags & 0x20) != 0 && dclVersion >= 0x10006;
    }

    @Override
    public boolean isBundleTrackingEnabled() {
        return (deviceConfigurationConfigurationFlags & 0x40) != 0;
    }

    @Override
    public boolean isTeamTrackingEnabled() {
        return (deviceConfigurationConfigurationFlags & 0x80) != 0;
    }

    @Override
    public boolean supportsAddressCodesInApp() {
        return hasFeature(0x40);
    }

    @Override
    public boolean supportsAddressSizeRequest() {
        return hasFeature(0x100);
    }

    @Override
    public boolean supportsBluetoothFirmwareUpdates() {
        return (deviceConfigurationConfigurationFlags & 0x200) != 0;
    }

    @Override
    public boolean supportsClientMessageCodes() {
        return hasFeature(0x80);
    }

    @Override
    public boolean supportsEncryptedMessaging() {
        // Tests only bit 0 of binaryDataTypes. For example, 3 gives true and 2 gives false.
        return (binaryDataTypes & 1) != 0;
    }

    @Override
    public boolean supportsMessageBodySizeRequest() {
        return hasFeature(0x200);
    }

    @Override
    public boolean supportsMessageChecks() {
        return dclVersion >= 0x10008;
    }

    @Override
    public boolean supportsSendingPresetsCheckinsViaBluetooth() {
        return (deviceConfigurationConfigurationFlags & 0x400) != 0;
    }

    @Override
    public boolean supportsTrackDetails() {
        return dclVersion >= 0x10009;
    }

    @Override
    public boolean supportsWeather() {
        return hasFeature(0x2000);
    }

    private boolean hasFeature(int feature) {
        // True when any bit of feature is set in supportedFeatures. Every caller passes a single bit.
        return (feature & supportedFeatures) != 0;
    }
}
