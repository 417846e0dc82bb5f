package de.dfki.callheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

/**
 * This class receives the <i>PhoneState</i> e.g. <b>IDLE, RINGING</b> and<br>
 * <b>OFFHOOK</b> over a broadcast. This states are passed to the
 * BackgroundService<br>
 * by the static <b>{@link BackgroundService#getHandlerThread()}</b> method.
 * 
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStateReceiver";

	/**
	 * Starts as IDLE so the first RINGING broadcast counts as a new call and sends the ring event.
	 */
	private String lastPhoneState = TelephonyManager.EXTRA_STATE_IDLE;
	
	private String incomingNumber;
	
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// If the broadcast has no state extra this is null, and the equals calls below throw.
		String newPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Utils.printInLog(TAG, "Phone State changed from " + lastPhoneState + " to " + newPhoneState);
		
		
		if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			// do something if the phone is ringing
			Utils.printInLog(TAG, "call received");

			// Null when the broadcast carries no number; it is passed on as is.
			incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

			// If previous state was OFFHOOK or RINGING, the call was probably
			// received during another call.
			if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
					|| lastPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				
				// do nothing!
					
			} else if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				
				Bundle bundle = new Bundle();
				bundle.putString(Utils.EXTRA_INCOMING_NUMBER, incomingNumber);
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = MyHandlerThread.WHAT_INCOMING_CALL;
				
				// Only a change from IDLE to RINGING sends this; a second ring during a call sends
				// nothing.
				BackgroundService.getHandlerThread().sendMessageDelayed(TAG,  msg, MyHandlerThread.DELAY_INCOMING_CALL);
			}
			
			
		} else if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			// called when dismissed after being ringing
			if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				Utils.printInLog(TAG, "Call ended, sending Message...");
				// The call-ended message is sent whether the call was rejected or ended after being
				// answered.
				BackgroundService.getHandlerThread().sendEmptyMessageDelayed(TAG, MyHandlerThread.WHAT_CALL_ENDED, MyHandlerThread.DELAY_IMMEDIATLY);
				incomingNumber = null;
				
			} else if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				BackgroundService.getHandlerThread().sendEmptyMessageDelayed(TAG, MyHandlerThread.WHAT_CALL_ENDED, MyHandlerThread.DELAY_IMMEDIATLY);
				incomingNumber = null;
			}
			
			
		} else if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// call was answered after ringing
			if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				// Sent only for OFFHOOK right after RINGING, not for an outgoing call.
				BackgroundService.getHandlerThread().sendEmptyMessageDelayed(TAG, MyHandlerThread.WHAT_ACCEPT_BY_OTHER, MyHandlerThread.DELAY_IMMEDIATLY);
			}
		}

		// Stored last so every branch above compares against the state before this broadcast.
		lastPhoneState = newPhoneState;	
	}
}
