/*
 * Runs a started service that, on creation, registers two broadcast receivers and unregisters both
 * on destruction: PhoneStateReceiver for phone state changes, and an anonymous listener for
 * screen, headset and Bluetooth events. Headset and Bluetooth connection intents write the shared
 * static Utils.HEADPHONES, and screen-on calls startObservation on the handler thread.
 * onStartCommand reads a shared preference to either show an ongoing notification that opens
 * Preference or drop foreground state. The receivers and handler thread live in static fields, so
 * getHandlerThread returns null until onCreate has run.
 */
package de.dfki.callheads;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.dfki.callheads.settings.Preference;

public class BackgroundService extends Service {

	private static BroadcastReceiver phoneStateReceiver;
	private static BroadcastReceiver intentListener;
	/**
	 * Both filters are static and filled once in the static block below, so each service instance
	 * registers the same action sets.
	 */
	private static IntentFilter phoneState_intentFilter = new IntentFilter();
	private static IntentFilter screenIntentFilter = new IntentFilter();
	private static MyHandlerThread handlerThread;
	private static final int NOTIFICATION_ID = 1;

	static {
		phoneState_intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
		screenIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		screenIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		screenIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		screenIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public void onCreate() {
		super.onCreate();
		// Assigned before the listener is built and registered, because the screen-on branch calls
		// it from the receiver.
		handlerThread = MyHandlerThread.getMyHandlerThread(this.getBaseContext());
		phoneStateReceiver = new PhoneStateReceiver();
		intentListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Log.v("BackgroundService", "handle: " + intent.getAction());
					handlerThread.startObservation();
				} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
					Log.v("BackgroundService", "handle: " + intent.getAction());
					// A missing extra yields -1, which falls to the default case and leaves
					// HEADPHONES unchanged; only 0 and 1 change it.
					int state = intent.getIntExtra("state", -1);
					switch (state) {
					case 0:
						Log.v("BackgroundService", "HEADSET plugged off");
						Utils.HEADPHONES = Utils.HEADPHONES_UNCONNECTED;
						break;
					case 1:
						Log.v("BackgroundService", "HEADSET plugged in");
						Utils.HEADPHONES = Utils.HEADPHONES_CONNECTED;
						break;
					default:
						break;
					}
				}else if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
					Log.v("BackgroundService", "handle: " + intent.getAction());
					// States other than connected or disconnected, such as connecting, change
					// nothing.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
					if(state==BluetoothAdapter.STATE_CONNECTED){
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if(device!=null){
							Log.v("BackgroundService", device.getBluetoothClass().getDeviceClass() + "");
							// Only this device class sets HEADPHONES_CONNECTED; other connected
							// classes leave the value as it was.
							if ((device.getBluetoothClass().getDeviceClass()) == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE){
								Utils.HEADPHONES = Utils.HEADPHONES_CONNECTED;
							}
						}else{
							// A connection without a device extra is stored as BLUETOOTH_CONNECTED, apart from
							// plugged in and unplugged.
							Utils.HEADPHONES = Utils.BLUETOOTH_CONNECTED;
						}
					}else if(state==BluetoothAdapter.STATE_DISCONNECTED){
						Log.v("BackgroundService", "HEADSET plugged off");
						Utils.HEADPHONES = Utils.HEADPHONES_UNCONNECTED;
					}
				}
			}
		};
		// The filter also holds screen-off, shutdown, boot-completed and adapter state actions,
		// but the listener above acts only on screen-on, headset plug and connection state
		// changes.
		registerReceiver(intentListener, screenIntentFilter);
		registerReceiver(phoneStateReceiver, phoneState_intentFilter);
	}

	/**
	 * Returns the static field as last set by onCreate, which is null before the service has been
	 * created.
	 */
	public static MyHandlerThread getHandlerThread() {
		return handlerThread;
	}

	/**
	 * Runs on every startService call, including each one from startByIntent and stopAndRestart,
	 * so the foreground choice is re-read each time.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// On by default, as EnableNotificationSwitch reads it.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Utils.SERVICE_FOREGROUND, true)) {
			startForeground(NOTIFICATION_ID, createNotification());
		} else {
			// Passing true also removes the notification shown by an earlier startForeground.
			stopForeground(true);
		}
		return START_STICKY; // run until explicitly stopped.
	}

	@SuppressWarnings("deprecation")
	private Notification createNotification() {
		Intent settings = new Intent(this, Preference.class);
		return new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notification_text))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(PendingIntent.getActivity(this, 0, settings, 0))
				.setOngoing(true)
				.build();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the two registerReceiver calls in onCreate, so both receivers stop getting
		// broadcasts once the service is destroyed.
		unregisterReceiver(phoneStateReceiver);
		unregisterReceiver(intentListener);
	}

	public static void startByIntent(Context c) {
		System.out.println("Notification: service startet...");
		Intent starter = new Intent(c, BackgroundService.class);
		starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startService(starter);
	}
	/**
	 * Uses the application context rather than a caller's context, so it can run from code that
	 * holds no Context.
	 */
	public static void stopAndRestart(){
		Intent starter = new Intent(MyApplication.getAppContext(), BackgroundService.class);
		starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MyApplication.getAppContext().stopService(starter);
		MyApplication.getAppContext().startService(starter);
	}
}
