/*
 * Holds an immutable pair of a quick-text code and its message text, passed in lists to
 * SyncDataSource.replaceQuickTextMessages.
 */
package com.zendevan.inreachcore;

public class SyncQuickText {
    private final int m_code;
    private final String m_message;

    public SyncQuickText (int code, String message) {
        m_code = code;
        m_message = message;
    }

    public int getCode () {
        return m_code;
    }

    public String getMessage () {
        return m_message;
    }
}
