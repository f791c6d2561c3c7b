package com.zendevan.inreachcore.settings;

/**
 * Receiver of device settings changes, set with StateMachine_1_5.setSettingsClientDelegate. The app
 * calls none of its members.
 */
public interface SettingsClientDelegate {
}
