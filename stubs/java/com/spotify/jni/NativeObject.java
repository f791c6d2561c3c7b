// STAND-IN: takes the place of JniHelpers' com.spotify.jni.NativeObject, which no registry serves.
// It only holds the native peer handle that its subclasses (the two inReach DCL clients) carry.
package com.spotify.jni;

public abstract class NativeObject {
    /** Address of the native peer object; 0 while none exists. */
    protected long nPtr;
}
