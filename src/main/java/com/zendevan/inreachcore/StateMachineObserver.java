package com.zendevan.inreachcore;

import com.zendevan.device.DeviceConfiguration;

import java.util.List;

/**
 * Every callback is a no-op or returns a fixed default, so subclasses override only the events
 * they care about. An instance is handed to StateMachine_1_5.initNativeLayer.
 */
public class StateMachineObserver {

    public void onAcquiringSignalStrength( boolean acquiringSignal ) {
    }

    public void onAddressSizeReceived( String addressCode, int parseMessageSize ) {
    }

    public void onBatteryStrengthUpdate( int percent, boolean inaccurate, boolean isCharging ) {
    }

    public void onBinaryMessageReceived( BinaryMessage message ) {
    }

    public void onConnectionStatusUpdate( boolean connected ) {
    }

    public void onError( String errorMessage ) {
    }

    public void onImeiReceived( long imei ) {
    }

    public void onMessageBodySizeReceived( String messageRefNum, int parseMessageSize ) {
    }

    public void onSynchronizationComplete() {
    }

    public void onMessageCheckStatusChanged( boolean isCheckingForMessages ) {
    }

    public void onMessageFlushedReceived( long messageId ) {
    }

    public void onMessageQueueSynchronized( List<Long> messageIds ) {
    }

    public void onMessageReceived( InboundMessage message ) {
    }

    public void onMessageStateUpdated( long messageId, int state ) {
    }

    public void onMoSessionSucceeded( MoSessionResult callbackArgs ) {
    }

    public void onReceivedLocation( InReachLocation location ) {
    }

    public void onSignalStrengthUpdate( int bars ) {
    }

    public void onSessionResultReceived( MoSessionResult sessionResult ) {
    }


    /**
     * Unlike most callbacks this returns a value. The base class returns 0 when a subclass does
     * not override it.
     */
    public long onMessageCreated( OutboundMessage message, int moSessionId ) {
        return 0;
    }

    public void onMessageQueued( OutboundMessage message, int moSessionId, long embeddedMessageId ) {
    }


    /**
     * Track and SOS statistics carry distance as whole meters in a long. Trip info below uses
     * float meters and adds a speed.
     */
    public void onNewTrackStatistics( long startTime,
                                      long lastPointTime,
                                      long totalDistanceMeters,
                                      long totalSeconds,
                                      int pointCount ) {
    }

    /**
     * This has the same parameters as onNewTripInfo; the two are told apart only by which method
     * the native layer invokes.
     */
    public void onNewTotalTripInfo( long startTime,
                                    long lastPointTime,
                                    float totalDistanceMeters,
                                    float elapsedDistanceMeters,
                                    long elapsedSeconds,
                                    float speedMetersPerSecond ) {
    }

    public void onNewTripInfo( long startTime,
                               long lastPointTime,
                               float totalDistanceMeters,
                               float elapsedDistanceMeters,
                               long elapsedSeconds,
                               float speedMetersPerSecond ) {
    }

    public void onNewSosStatistics( long startTime,
                                    long lastPointTime,
                                    long totalDistanceMeters,
                                    long totalSeconds,
                                    int pointCount ) {
    }

    public void onFirmwareUpdateHeartbeatReceived() {
    }

    public void onVersionReceived( int majorVersion, int minorVersion ) {
    }

    public void invalidateBatteryStatus() {
    }

    public void onSOSModeUpdate( boolean isInSosMode ) {
    }

    public void onTrackingModeUpdate( boolean enableTracking ) {
    }

    public void onDeviceConfiguration( DeviceConfiguration deviceConfiguration ) {
    }

    public void onTeamTrackingStateReceived( TeamTrackingState teamTrackingState ) {
    }

    /**
     * Fired when the native layer detects that an unsupported device has connected to the android device.
     */
    public void onUnsupportedDeviceConnected() {
    }

    /**
     * Fired if the firmware rebooted with the specified error code.
     *
     * @param firmwareRebootErrorCode Error code that was received from the product.
     * @return Return true if the native layer should disconnect from the device.
     *         Returning false by default allows the native layer to stay connected to the
     *         device.
     */
    public boolean onFirmwareRebootErrorReceived( int firmwareRebootErrorCode, int lowNibble, int highNibble ) {
        // The default false keeps the native layer connected to the device after a firmware reboot
        // error.
        return false;
    }

    /**
     * Fires on receipt of a firmware reboot error code from the device.
     *
     * @param firmwareRebootErrorCode The error code from the firmware.
     */
    public void onFirmwareRebootErrorReceived( int firmwareRebootErrorCode ) {
    }
}
