package com.zendevan.inreachcore.settings;

/**
 * Device settings client handed out by StateMachine_1_5.getSettingsClient. The app calls none of
 * its members.
 */
public interface SettingsClient {
}
