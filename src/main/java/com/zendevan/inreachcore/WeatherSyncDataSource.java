/*
 * Lists the operations a weather sync store must supply. These cover adding forecast details of
 * both kinds and creating or updating forecasts and locations. They also cover returning the UUIDs
 * of deleted locations, of forecasts marked as read, and of locations updated since a given time.
 * The remaining operations record inbound and outbound sync completion and close the store. Only
 * signatures are declared, so no call order is enforced here.
 */
package com.zendevan.inreachcore;

import java.util.Date;
import java.util.UUID;

// Abstraction interface for the weather sync data store.
public interface WeatherSyncDataSource {
    void addWeatherForecastDetailBasicPrem(SyncWeatherForecastDetailBasicPrem detail);
    void addWeatherForecastDetailMarine(SyncWeatherForecastDetailMarine detail);
    void close();
    void completedInboundWeatherSync( Date weatherDate);
    void completedOutboundWeatherSync();
    void createOrUpdateWeatherForecast(SyncWeatherForecast forecast);
    void createOrUpdateWeatherLocation(SyncWeatherLocation weatherLocation);
    void deleteWeatherLocations(UUID[] locationUUIDs);
    UUID[] getKeysForDeletedWeatherLocations();
    UUID[] getKeysForForecastsMarkedAsRead();
    UUID[] getKeysForWeatherLocationsUpdatedSince(Date lastSync);
    Date getTimeOfLastWeatherSync();
    SyncWeatherLocation getWeatherLocation(UUID locationUUID);
    void markWeatherForecastAsRead(UUID forecastUUID);
    void syncedWeatherForecastsMarkedAsRead(UUID[] forecastUUIDs);
    void syncedWeatherLocationDeletes(UUID[] locationUUIDs);
}
