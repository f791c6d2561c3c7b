/*
 * An empty interface that is handed to SyncDataSource through setSyncContactsDataSource.
 */
package com.zendevan.inreachcore;

public interface SyncContactsDataSource {
}
