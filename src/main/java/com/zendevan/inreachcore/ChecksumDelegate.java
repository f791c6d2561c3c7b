/*
 * Callback that returns a checksum for a byte array.
 */
package com.zendevan.inreachcore;

public interface ChecksumDelegate
{
    byte[] checksumMD5(byte[] data);
}
