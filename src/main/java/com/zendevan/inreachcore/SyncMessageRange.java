/*
 * Holds an immutable date window and item limit, returned by SyncDataSource.getMessageSyncRange;
 * dates are stored exactly as given, including null.
 */
package com.zendevan.inreachcore;

import java.util.Date;

public class SyncMessageRange {
    private final Date m_dateLower;
    private final Date m_dateUpper;
    private final int m_nItemLimit;

    public SyncMessageRange (Date dateLower, Date dateUpper, int nItemLimit) {
        m_dateLower = dateLower;
        m_dateUpper = dateUpper;
        m_nItemLimit = nItemLimit;
    }

    public Date getLowerDate () {
        return m_dateLower;
    }

    public Date getUpperDate () {
        return m_dateUpper;
    }

    public int getItemLimit () {
        return m_nItemLimit;
    }
}
