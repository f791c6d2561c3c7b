/*
 * Gives Java code access to a natively implemented state machine: the static block loads the
 * native library, and every command except the UUID helpers is a native method. initNativeLayer
 * passes the native side the observer, the message, weather and planned-route data sources, an
 * application object, a callbacks object, a debug flag and two longs. The remaining methods either
 * forward platform events, such as timer ticks, received bytes and connection changes, or start
 * device commands, most of which report a boolean result. The public weather methods take UUIDs
 * and split each one into its two 64-bit halves before calling private native overloads that
 * accept only longs.
 */
package com.zendevan.inreachcore;

import com.zendevan.inreachcore.settings.SettingsClient;
import com.zendevan.inreachcore.settings.SettingsClientDelegate;

import java.util.UUID;

public class StateMachine_1_5 {

    static {
        // Runs once, when the class is initialised and before any native method is called; if the
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary ("inreachcorelib");
    }

  /***************************************************************
   **** create native layer state machine
   ***************************************************************/
    public native void initNativeLayer ( StateMachineObserver stateMachineObserver,
                                         SyncDataSource syncDataSource,
                                         WeatherSyncDataSource weatherSyncDataSource,
                                         PlannedRouteDataSink plannedRouteDataSink,
                                         Object application,
                                         long muid_most,
                                         long muid_least,
                                         Object callbacks,
                                         boolean debug );

    /***************************************************************
     **** forward various Android events to the native layer
     ***************************************************************/
    public native void doTimer();
    /**
     * Bytes read from the device are passed to the native layer exactly as received; any parsing
     * happens on the native side.
     */
    public native void receivedData( byte[] inboundData );  // raw data received from the device
    public native boolean setIsConnectedToBluetoothDevice( boolean isConnected );

    /**
     * Settings access goes through the native layer, which returns a SettingsClient and reports
     * back through the given delegate.
     */
    public native void          setSettingsClientDelegate( SettingsClientDelegate delegate );
    public native SettingsClient getSettingsClient();

    /***************************************************************
    ***** functional commands exposed to the android java layer
     **** in response to various app functional methods
    ***************************************************************/
    // text / binary messages, address / message lookup
    public native boolean sendMessage( OutboundMessage message );
    public native boolean sendBinaryMessage( BinaryMessage binaryMessage );
    public native boolean setMessageRead( long messageId );
    public native boolean requestMessageCheckStatus();
    public native boolean requestMessageBodySize( String messageId );
    public native boolean requestAddressSize( String addressCode );

    // tracking commands
    public native boolean startTracking();
    public native boolean stopTracking();
    /**
     * Identifies a track, a starting index within it and a count of entries to request.
     */
    public native boolean requestTrackBlock( int nTrackId, int nStartIndex, int nCount );
    public native boolean requestUpdateTransientBlock( int nTrackId, int nStartIndex, int nCount );
    public native boolean clearTrackLog();

    // unread message counts
    public native boolean setUnreadCasualMessageCount( int count );
    public native boolean setUnreadEmergencyMessageCount( int count );

    // sync commands
    public native boolean syncContacts();
    public native boolean syncQuickTexts();
    public native boolean syncPresetMessages();
    public native boolean syncWaypointUpdate( int waypointId );
    public native boolean syncWaypointDelete( int waypointId );
    public native boolean syncRouteState();
    public native boolean syncWaypointWebSyncState( int waypointId );
    public native boolean syncPlannedRouteDelete( int routeId );
    public native boolean startRemotePlannedRouteSync();
    


    // misc device commands
    public native boolean sendMailboxCheck();
    /**
     * The whole array of commands is passed in a single native call.
     */
    public native boolean sendDeviceCommands( SyncDeviceCommand[] deviceCommands );
    public native boolean startAcquiringSignalStrength();
    public native boolean stopAcquiringSignalStrength();
    public native boolean setGPSUpdateInterval( int intervalMs );
    public native boolean setMovingInterval( int movingIntervalMs );
    public native boolean setGpsLogInterval( int intervalMs );
    public native boolean declareSOS();
    public native boolean cancelSOS();
    public native boolean setTripInfoUpdateInterval( int intervalMs );
    public native boolean resetTripInfo();
    public native boolean disableRestingInterval();
    public native boolean startFirmwareUpdate();
    /**
     * The SendsData given here is how the native layer writes outgoing bytes to the device.
     */
    public native void setDataSender( SendsData sender );
    public native boolean deleteHuntingMaps();


    // weather commands
    public native boolean syncWeather();
    /**
     * Splits the UUID into its most and least significant 64-bit halves; for example,
     * 00000000-0000-0001-0000-000000000002 becomes 1 and 2. A null UUID throws
     * NullPointerException before any native call is made.
     */
    public boolean syncWeatherLocationUpdate( UUID locationId ) { return syncWeatherLocationUpdate( locationId.getMostSignificantBits(), locationId.getLeastSignificantBits() ); }
    /**
     * Private, so callers must use the UUID overload, which keeps the two halves in the right
     * order.
     */
    private native boolean syncWeatherLocationUpdate( long locationId_most, long locationId_least );
    public boolean syncWeatherLocationDelete( UUID locationId ) { return syncWeatherLocationDelete( locationId.getMostSignificantBits(), locationId.getLeastSignificantBits() ); }
    private native boolean syncWeatherLocationDelete( long locationId_most, long locationId_least );
    public boolean dismissWeatherForecastAlert( UUID alertId ) { return dismissWeatherForecastAlert( alertId.getMostSignificantBits(), alertId.getLeastSignificantBits() ); }
    private native boolean dismissWeatherForecastAlert( long alertId_most, long alertId_least );
    /**
     * Only the UUID is split; duration is passed to the native method unchanged.
     */
    public boolean requestWeatherForecastUpdate( UUID locationId, int duration ) { return  requestWeatherForecastUpdate( locationId.getMostSignificantBits(), locationId.getLeastSignificantBits(), duration ); }
    private native boolean requestWeatherForecastUpdate( long locationId_most, long locationId_least, int duration );
    public boolean cancelWeatherForecastUpdate( UUID locationId ) { return  cancelWeatherForecastUpdate( locationId.getMostSignificantBits(), locationId.getLeastSignificantBits() ); }
    private native boolean cancelWeatherForecastUpdate( long locationId_most, long locationId_least );
    public boolean markWeatherForecastAsRead( UUID alertId ) { return  markWeatherForecastAsRead( alertId.getMostSignificantBits(), alertId.getLeastSignificantBits() ); }
    private native boolean markWeatherForecastAsRead( long alertId_most, long alertId_least );
}
