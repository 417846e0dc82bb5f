package de.dfki.callheads;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import de.dfki.callheads.ui.BorderFrameGreen;
import de.dfki.callheads.ui.BorderFrameRed;
import de.dfki.callheads.ui.BorderFrameYellow;
import de.dfki.callheads.ui.HeadBubble;
import de.dfki.callheads.ui.HeaderFrame;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import wei.mark.standout.StandOutWindow;

public class MyHandlerThread extends HandlerThread {

	private static final String TAG = "MyHandlerThread";

	public static final int WHAT_INCOMING_CALL = 0;
	public static final int WHAT_ICS_RESUME = 1;
	public static final int WHAT_POSTPONE_IS_OVER = 2;
	public static final int WHAT_CALL_ENDED = 3;
	public static final int WHAT_TIMER_UPDATE = 4;
	public static final int WHAT_CHECK_PHONE_FOREGROUND = 6;
	public static final int WHAT_USER_NEEDS_TOO_LONG = 7;
	public static final int WHAT_ACCEPT_CALL = 8;
	public static final int WHAT_DECLINE_CALL = 9;
	public static final int WHAT_POSTPONE_CALL = 10;

	public static final int WHAT_TOUCHED_MUTE = 12;
	public static final int WHAT_HEAD_MOVED = 13;
	public static final int WHAT_ACCEPT_BY_OTHER = 14;

	public static final long DELAY_INCOMING_CALL = 0l;
	public static final long DELAY_CHECK_PHONE_FOREGROUND = 50l;
	public static final long DELAY_TIMER_UPDATE = 200l;
	public static final long DELAY_USER_NEEDS_TOO_LONG_STANDARD = 10l;
	public static final long DELAY_POSTPONE = 5000l;

	public static final long DELAY_IMMEDIATLY = 0l;

	private static int ics_id;
	private static long callStartedAt;
	private Context context;
	private ActivityManager activityManager;
	private AudioManager audioManager;
	private KeyguardManager keyguardManager;
	private Handler mHandler = null;
	private Integer originalStreamVolume;
	private int originalRingerMode = -1;
	private boolean screen_locked;
	private static boolean haveToCloseWindows = false;
	public static String incomingName = Utils.UNKNOWN;
	public static Bitmap incomingImg = null;
	public static String incomingNumber = Utils.UNKNOWN;
	private static final Object semaphore = new Object();
	public static final Object RELEASE_WINDOWS = new Object();
	private static MyHandlerThread instance = null;

	
	private MyHandlerThread(Context c) {
		super("AppHandlerThread");
		context = c;
		keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public MyHandlerThread(String name) {
		super(name);
	}

	// factory method that should be used to get the handler
	public static MyHandlerThread getMyHandlerThread(Context c) {
		synchronized (semaphore) {
			if (instance == null) {
				instance = new MyHandlerThread(c);
				instance.start();
				instance.waitUntilReady();
			}
		}
		return instance;
	}

	// when this is called, the instance exists and the handler is ready
	public synchronized void startObservation() {
		waitUntilReady();
	}

	private synchronized void waitUntilReady() {
		if (mHandler == null) {
			Handler.Callback messageCallback = new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what != WHAT_TIMER_UPDATE)
						Utils.printInLog(TAG,
								"..." + getWhatName(msg.what)
										+ "-message received");
					switch (msg.what) {
					case WHAT_INCOMING_CALL:
						updateScreenLocked();
						if (!screen_locked) { // only for non-locked screen
							if (Utils.HEADPHONES == Utils.BLUETOOTH_CONNECTED) {
								Toast.makeText(
										context,
										"Detected possible bluetooth connection to headset.",
										Toast.LENGTH_LONG).show();
							}

							incomingNumber = msg.getData().getString(
									Utils.EXTRA_INCOMING_NUMBER);
							Utils.printInLog(TAG, "...with number "
									+ incomingNumber);
							if (incomingNumber == null)
								incomingNumber = Utils.UNKNOWN;
							setTimestampNow();
							Message message = createPhoneForegroundMessage();
							sendMessageDelayed(TAG, message,
									DELAY_CHECK_PHONE_FOREGROUND);
						}
						break;
					case WHAT_CALL_ENDED:
						if (HeadBubble.isTouched()) {
							resetDataAndHideWindows();
						} else {
							resetDataAndCallWindows();
						}
						resetRingerMode(false);
						stopMessages();
						if (computeICSID() && ics_id != -1)
							closeICS();
						break;

					case WHAT_POSTPONE_IS_OVER:
						resetRingerMode(true);
						showCallWindow();
						break;

					case WHAT_ACCEPT_BY_OTHER:
						resetDataAndCallWindows();
						break;

					case WHAT_TIMER_UPDATE:
						if (ics_id != -1 || computeICSID()) {
							long current = System.currentTimeMillis();
							long seconds = (current - callStartedAt) / 1000;
							long minutes = seconds / 60;
							seconds = seconds % 60;

							Intent in = new Intent(
									Utils.UPDATE_TIMER_BROADCAST);
							in.putExtra(Utils.BUNDLE_TIMER_MIN, minutes);
							in.putExtra(Utils.BUNDLE_TIMER_SEC, seconds);
							context.sendBroadcast(in);

							sendEmptyMessageDelayed(TAG, WHAT_TIMER_UPDATE,
									DELAY_TIMER_UPDATE);
						} else { // ICS is closed -> stop timer
							Utils.printInLog(TAG, "ICS not running...");
							mHandler.removeMessages(WHAT_TIMER_UPDATE);
						}
						break;
					case WHAT_ICS_RESUME:
						closeAllWindows();
						mHandler.removeMessages(WHAT_CHECK_PHONE_FOREGROUND);
						break;
					case WHAT_CHECK_PHONE_FOREGROUND:
						updateScreenLocked();
						if (!isPhoneForeground()) {
							Utils.printInLog(TAG, "...phone not in foreground");
							Message message = createPhoneForegroundMessage();
							sendMessageDelayed(TAG, message,
									DELAY_CHECK_PHONE_FOREGROUND);
						} else { // phone application in foreground
							if (!screen_locked) {
								ActivityManager.RunningTaskInfo linfo = getLastUsedApp();
								// bring last used app to front
								if (linfo != null)
									bringToFront(linfo.id, true,
											linfo.baseActivity.getClassName());
							}

							incomingImg = null;
							String contactName = null;

							if (incomingNumber != null
									&& !incomingNumber.equalsIgnoreCase(
											Utils.UNKNOWN)) {
								Uri uri = Uri
										.withAppendedPath(
												ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
												Uri.encode(incomingNumber));
								Cursor cursor = context
										.getContentResolver()
										.query(uri,
												new String[] {
														ContactsContract.PhoneLookup.DISPLAY_NAME,
														ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
														ContactsContract.PhoneLookup.PHOTO_URI },
												null, null, null);
								cursor.moveToFirst();
								if (cursor.getCount() > 0) {
									contactName = cursor
											.getString(cursor
													.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
									String s_displayPhotoUri = cursor
											.getString(cursor
													.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
									if (s_displayPhotoUri != null) {
										Uri displayPhotoUri = Uri
												.parse(s_displayPhotoUri);
										try {
											AssetFileDescriptor fd = context
													.getContentResolver()
													.openAssetFileDescriptor(
															displayPhotoUri,
															"r");
											incomingImg = BitmapFactory
													.decodeStream(fd
															.createInputStream());
											fd.close();
										} catch (IOException e) {
										}

									}

								}
								cursor.close();
							}
							if (contactName != null) { // number in contact list
								Intent in = new Intent(
										Utils.SET_CONTACTNAME_BROADCAST);
								in.putExtra(Utils.EXTRA_INCOMING_NAME,
										contactName);
								incomingName = contactName;
								context.sendBroadcast(in);
							} else { // unknown contact
								Utils.printInLog(TAG,
										"No name found for this number");
							}
							Utils.FIRST = true;
							setupCallWindow();
						}

						break;

					case WHAT_ACCEPT_CALL:
						/**** If head get's touched after other party hangs up ****/
						if (getHaveToCloseFlag()) {
							resetDataAndCallWindows();
						} else {

							/** Answer Call **/

							Intent mediaButton = new Intent(
									Intent.ACTION_MEDIA_BUTTON);

							KeyEvent keyEvent = new KeyEvent(
									KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);

							mediaButton
									.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

							try {

								context.sendOrderedBroadcast(mediaButton,
										"android.permission.CALL_PRIVILEGED");
								Log.d(TAG, "ACTION_MEDIA_BUTTON broadcasted...");
							} catch (Exception e) {
								Log.d(TAG,
										"Catch block of ACTION_MEDIA_BUTTON broadcast !");
							}

							Intent headSetUnPluggedintent = new Intent(
									Intent.ACTION_HEADSET_PLUG);
							headSetUnPluggedintent
									.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
							headSetUnPluggedintent.putExtra("state", 1);
							headSetUnPluggedintent
									.putExtra("name", "Headset");
							try {
								context.sendOrderedBroadcast(
										headSetUnPluggedintent, null);
								Log.d(TAG,
										"ACTION_HEADSET_PLUG broadcasted ...");

							} catch (Exception ex) {
								Log.d(TAG,
										"Catch block of ACTION_HEADSET_PLUG broadcast");
								Log.d(TAG, "Call Answered From Catch Block !!");
							}

							closeAllWindows();
							bringOriginalICSToFront();
						}

						break;

					case WHAT_DECLINE_CALL:
						/** If head get's touched after other party hangs up **/
						if (getHaveToCloseFlag()) {
							resetDataAndCallWindows();
						} else {
							TelephonyManager tm = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							Class<?> c = null;
							try {
								c = Class.forName(tm.getClass().getName());
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							Method m = null;
							try {
								m = c.getDeclaredMethod("getITelephony");
								m.setAccessible(true);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
							ITelephony telephonyService = null;
							try {
								if (m != null)
									telephonyService = (ITelephony) m
											.invoke(tm);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
							if (telephonyService != null)
								telephonyService.endCall();

							resetDataAndCallWindows();
						}
						break;
					case WHAT_POSTPONE_CALL:
						/** If head get's touched after other party hangs up **/
						if (getHaveToCloseFlag()) {
							resetDataAndCallWindows();
						} else {
							Utils.FIRST = true;

							ActivityManager.RunningTaskInfo linfo = getLastUsedApp();
							if (linfo == null)
								Utils.printInLog(TAG, "oops, app not found");
							else {
								bringToFront(linfo.id, true,
										linfo.baseActivity.getPackageName());
								closeAllWindows();
								saveRingerModeAndMute();
								msg = new Message();
								msg.what = WHAT_POSTPONE_IS_OVER;
								msg.setData(new Bundle());
								sendMessageDelayed(TAG, msg,
										Utils.POSTPONE_IN_SECONDS * 1000);
							}
						}
						break;

					case WHAT_TOUCHED_MUTE:
						saveRingerModeAndMute();
						break;

					case WHAT_HEAD_MOVED:
						if (getHaveToCloseFlag()) {
							resetDataAndCallWindows();
						}
						break;

					}
					return false;
				}
			};
			mHandler = new Handler(getLooper(), messageCallback);

		}
	}



	private void resetDataAndCallWindows() {
		synchronized (RELEASE_WINDOWS) {
			closeAllWindows();
			incomingImg = null;
			incomingName = Utils.UNKNOWN;
			incomingNumber = Utils.UNKNOWN;
			MyHandlerThread.setHaveToCloseFlag(false);
		}
	}

	public synchronized static void setHaveToCloseFlag(boolean value) {
		haveToCloseWindows = value;
	}

	public synchronized static boolean getHaveToCloseFlag() {
		return haveToCloseWindows;
	}

	private void resetDataAndHideWindows() {
		synchronized (RELEASE_WINDOWS) {
			setHaveToCloseFlag(true);

			incomingImg = null;

			incomingName = Utils.UNKNOWN;

			incomingNumber = Utils.UNKNOWN;
		}

	}

	public void sendEmptyMessageDelayed(String fromTAG, int what, long delayMillis) {
		waitUntilReady();
		if (what != WHAT_TIMER_UPDATE)
			Utils.printInLog(fromTAG,
					"sending " + getWhatName(what) + "-message...");
		mHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void sendMessageDelayed(String fromTAG, Message msg, long delay) {
		waitUntilReady();
		if (msg.what != WHAT_TIMER_UPDATE)
			Utils.printInLog(fromTAG,
					"sending " + getWhatName(msg.what) + "-message");
		mHandler.sendMessageDelayed(msg, delay);
	}

	private void setTimestampNow() {
		callStartedAt = System.currentTimeMillis();
	}

	private boolean computeICSID() {
		List<ActivityManager.RunningTaskInfo> l = activityManager
				.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		for (ActivityManager.RunningTaskInfo i : l) {
			if (i.baseActivity.getClassName().contains(Utils.CALLHEADS_PACKAGE_NAME)
					&& i.baseActivity.getClassName().contains(
							Utils.ICS_NAME)) {
				ics_id = i.id;
				break;
			}
		}
		return (ics_id != -1);
	}

	public void resetID() {
		ics_id = -1;
	}

	private void stopMessages() {
		mHandler.removeMessages(WHAT_POSTPONE_IS_OVER);
		mHandler.removeMessages(WHAT_TIMER_UPDATE);
		mHandler.removeMessages(WHAT_CHECK_PHONE_FOREGROUND);
		mHandler.removeMessages(WHAT_USER_NEEDS_TOO_LONG);
	}

	//
	// Control stuff (Brings Activities To Front) !
	//

	private void bringToFront(int id, boolean withLauncher, String name) {
		ActivityOptions ao = ActivityOptions.makeCustomAnimation(context, 0, 0);
		Bundle b = ao.toBundle();
		Utils.printInLog(TAG, "trying to bring task id " + id + "to front");
		if (withLauncher) {
			RunningTaskInfo launcher = getLauncher();
			if (launcher != null) {
				activityManager.moveTaskToFront(launcher.id, Intent.FLAG_ACTIVITY_NEW_TASK, b);
			}
		}

		activityManager.moveTaskToFront(id, Intent.FLAG_ACTIVITY_NEW_TASK, b);
	}

	// id: id of task to be checked.
	private boolean isTaskOnTop(int id) {
		List<RunningTaskInfo> list = activityManager.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		boolean result = false;
		if (list == null) {
			result = false;
		} else {
			Utils.printInLog(TAG, "isTaskOnTop running tasks...");
			for (RunningTaskInfo r : list)
				Utils.printInLog(TAG, "..."
						+ (r != null ? r.id + " " + r.baseActivity.getClassName() : "null"));
			RunningTaskInfo topOfStack = list.get(0);
			if (topOfStack == null) {
				result = false;
			} else {
				if (topOfStack.id == id)
					result = true;
			}
		}
		return result;
	}

	private RunningTaskInfo getLastUsedApp() {
		List<RunningTaskInfo> list = activityManager.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		if (list != null) {
			RunningTaskInfo result = null;
			for (int i = 0; i < list.size(); i++) {
				result = list.get(i);
				if (result != null) {
					if (!result.baseActivity.getClassName().contains(
							Utils.CALLHEADS_PACKAGE_NAME)
							&& !result.baseActivity.getClassName().contains(
									Utils.PHONE_PACKAGE_NAME)
							&& !result.baseActivity.getClassName().contains(
									Utils.PHONE_PACKAGE_NAME_KITKAT)) {
						return result;
					}
				}
			}
			return null;

		} else {
			return null;
		}
	}

	private RunningTaskInfo getLauncher() {
		List<RunningTaskInfo> list = activityManager.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		if (list != null) {
			RunningTaskInfo result = null;
			for (int i = 0; i < list.size(); i++) {
				result = list.get(i);
				if (result != null) {
					if (result.baseActivity.getClassName().contains(Utils.LAUNCHER_NAME)
							|| result.baseActivity.getClassName().contains(
									Utils.LAUNCHER_NAME_BIG)) {
						return result;
					}
				}
			}
			return null;

		} else {
			return null;
		}
	}

	private int getOriginalICSID() {
		List<RunningTaskInfo> list = activityManager.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		if (list != null) {
			RunningTaskInfo result = null;
			for (int i = 0; i < list.size(); i++) {
				result = list.get(i);
				if (result != null) {
					if (result.baseActivity.getClassName().contains(
							Utils.PHONE_PACKAGE_NAME)
							|| result.baseActivity.getClassName().contains(
									Utils.PHONE_PACKAGE_NAME_KITKAT)) {
						return result.id;
					}
				}
			}
			return -1;

		} else {
			return -1;
		}
	}

	private void bringOriginalICSToFront() {
		int id = getOriginalICSID();
		if (id != -1) {
			bringToFront(id, false, "original ICS");
		} else
			Utils.printInLog(TAG, "orignal ICS not found!");
	}

	private boolean isPhoneForeground() {
		boolean result = false;
		List<RunningTaskInfo> list = activityManager.getRunningTasks(Utils.APPS_CHECKED_NUMBER);
		if (list == null) {
			result = false;
		} else {
			RunningTaskInfo topOfStack = list.get(0);
			String current = topOfStack.baseActivity.getClassName();

			if ((current.contains(Utils.PHONE_PACKAGE_NAME))
					|| (current.contains(Utils.PHONE_PACKAGE_NAME_KITKAT))) {
				result = true;
			}
		}
		return result;
	}

	private void setupCallWindow() {
		showCallWindow();
	}

	private void showCallWindow() {
		StandOutWindow.show(context, HeadBubble.class, Utils.HEAD_BUBBLE_ID);
		if (Utils.WHICH_UI == 1) {
			StandOutWindow.show(context, HeaderFrame.class, Utils.HEADER_ID);
		}

		HeadBubble.IS_ACTIVE = true;
	}

	@SuppressWarnings("unchecked")
	private void closeAllWindows() {
		StandOutWindow.closeAll(context, HeadBubble.class);
		if (Utils.WHICH_UI == 1) {
			StandOutWindow.closeAll(context, HeaderFrame.class);
		}
		StandOutWindow.closeAll(context,
				BorderFrameYellow.class);

		StandOutWindow.closeAll(context,
				BorderFrameRed.class);
		StandOutWindow.closeAll(context,
				BorderFrameGreen.class);
		HeadBubble.IS_ACTIVE = false;
	}

	@SuppressWarnings("deprecation")
	private void resetRingerMode(boolean restartRingtone) {
		if (originalStreamVolume != null && Utils.MUTE) {
			switch (originalRingerMode) {
			case AudioManager.RINGER_MODE_VIBRATE:
				audioManager.setRingerMode(originalRingerMode);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
					audioManager.setRingerMode(originalRingerMode);
				audioManager.setStreamVolume(AudioManager.STREAM_RING,
						originalStreamVolume.intValue(), 0);
				break;
			default:
				System.err
						.println("Unknown ringer mode: " + originalRingerMode);
			}
			originalRingerMode = -1;
			originalStreamVolume = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void saveRingerModeAndMute() {
		if (Utils.MUTE) {
			if (originalRingerMode == -1) {
				originalStreamVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_RING);
				originalRingerMode = audioManager.getRingerMode();
			}

			switch (originalRingerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				originalStreamVolume = null;
				originalRingerMode = -1;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				audioManager.setStreamVolume(AudioManager.STREAM_RING, -1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				break;
			default:
				System.err
						.println("Unknown ringer mode: " + originalRingerMode);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateScreenLocked() {
		screen_locked = keyguardManager.inKeyguardRestrictedInputMode();
	}

	private Message createPhoneForegroundMessage() {
		Bundle b = new Bundle();
		Message msg = new Message();
		msg.what = WHAT_CHECK_PHONE_FOREGROUND;
		msg.setData(b);
		return msg;
	}

	private void closeICS() {
		Intent in = new Intent(Utils.CLOSE_ICS_BROADCAST);
		context.sendBroadcast(in);
		if (computeICSID() && ics_id != -1) {

			activityManager
					.killBackgroundProcesses(Utils.ICS_PACKAGE_NAME);
		}
	}

	@SuppressWarnings("unused")
	private String getWhatName(int what) {
		String result = null;
		switch (what) {
		case WHAT_INCOMING_CALL:
			result = "INCOMING_CALL";
			break;
		case WHAT_CALL_ENDED:
			result = "CALL_ENDED";
			break;
		case WHAT_POSTPONE_IS_OVER:
			result = "POSTPONE_IS_OVER";
			break;
		case WHAT_ICS_RESUME:
			result = "ICS_RESUME";
			break;
		case WHAT_POSTPONE_CALL:
			result = "POSTPONE_CALL";
			break;
		case WHAT_ACCEPT_CALL:
			result = "ACCEPT_CALL";
			break;
		case WHAT_CHECK_PHONE_FOREGROUND:
			result = "CHECK_PHONE_FOREGROUND";
			break;
		case WHAT_TIMER_UPDATE:
			result = "TIMER_UPDATE";
			break;
		case WHAT_DECLINE_CALL:
			result = "DECLINE_CALL";
			break;
		case WHAT_USER_NEEDS_TOO_LONG:
			result = "USER_NEEDS_TOO_LONG";
			break;
		case 5:
			result = "FIND_CONTACT";
			break;
		case 11:
			result = "SEND_NUMBER_TO_CALLWINDOW";
			break;

		}
		return result;
	}

}
