/*
 * An empty interface that SyncDataSource takes as the callback for quick-text and preset fetches.
 */
package com.zendevan.inreachcore;

public interface SyncCallbackToNative {
}
