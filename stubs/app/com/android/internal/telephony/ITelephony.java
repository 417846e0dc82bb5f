/*
 * Stand-in for Android's hidden telephony interface, declared with the one method that the app
 * calls. On a phone the system's own class is loaded in its place.
 */
package com.android.internal.telephony;

public interface ITelephony {

	boolean endCall();
}
