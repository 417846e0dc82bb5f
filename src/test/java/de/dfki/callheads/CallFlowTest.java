package de.dfki.callheads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.dfki.callheads.ui.BorderFrameGreen;
import de.dfki.callheads.ui.BorderFrameRed;
import de.dfki.callheads.ui.BorderFrameYellow;
import de.dfki.callheads.ui.HeadBubble;
import de.dfki.callheads.ui.HeaderFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import phone.Contacts;
import phone.Host;
import phone.PhoneRunner;
import phone.PhoneShadows;

@RunWith(PhoneRunner.class)
public class CallFlowTest {

	private static final String NUMBER = "+49301234567";
	private static final int PHONE_TASK = 1, MAIL_TASK = 2;

	private final Context context = RuntimeEnvironment.getApplication();
	private final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	private final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	private final Host host = new Host();
	private Contacts contacts;
	private View head;

	@Before
	public void setUp() throws Exception {
		// a new process: the app's statics as they start
		ReflectionHelpers.setStaticField(MyHandlerThread.class, "instance", null);
		MyHandlerThread.incomingName = "unknown";
		contacts = Contacts.register();
		PhoneShadows.Telephony.unavailable = false;
		Utils.WHICH_UI = 0;
		Utils.WHICH_ANIM = 0;
		Utils.MUTE = true;
		Utils.MUTE_ON_TOUCH = false;
		Utils.POSTPONE_IN_SECONDS = 5;
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		BackgroundService.startByIntent(context);
		host.deliver();
	}

	@Test
	public void incomingCallFromAContactShowsItsNameAndPhoto() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		contacts.add(NUMBER, "Alice", Uri.fromFile(photo).toString());
		ring(NUMBER);

		ViewGroup window = (ViewGroup) window(HeadBubble.class);
		assertEquals("Alice\n" + NUMBER, ((TextView) window.getChildAt(1)).getText().toString());
		assertEquals(4, ((BitmapDrawable) ((ImageView) window.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertTrue(HeadBubble.IS_ACTIVE);
		// the last used app is brought to the front, over the phone's call screen
		assertEquals(MAIL_TASK, activityManager.getRunningTasks(1).get(0).id);
	}

	@Test
	public void callerDisplayAndAnimationFollowTheSettings() throws Exception {
		Class<?>[] animations = { ScaleAnimation.class, RotateAnimation.class, null };
		for (int choice = 0; choice < 3; choice++) {
			Utils.WHICH_UI = choice;
			Utils.WHICH_ANIM = choice;
			ring(NUMBER);
			ViewGroup window = (ViewGroup) window(HeadBubble.class);
			View image = window.getChildAt(0);
			Object animation = image.getAnimation();
			assertEquals(animations[choice], animation == null ? null : animation.getClass());
			if (choice == 1) {
				assertEquals(1, window.getChildCount());
				assertEquals("unknown\n" + NUMBER, ((TextView) ((ViewGroup) window(HeaderFrame.class)).getChildAt(0)).getText().toString());
			} else {
				TextView caller = (TextView) window.getChildAt(1);
				assertEquals("unknown\n" + NUMBER, caller.getText().toString());
				// below the head, or on it
				assertEquals(choice == 0, caller.getTop() >= image.getBottom());
				assertNull(window(HeaderFrame.class));
			}
			phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
			assertNull(window(HeadBubble.class));
			assertNull(window(HeaderFrame.class));
		}
	}

	@Test
	public void draggingTheHeadLightsTheFrameUnderIt() throws Exception {
		Utils.MUTE_ON_TOUCH = true;
		ring(NUMBER);
		touch(MotionEvent.ACTION_DOWN, centreX(), centreY());
		assertTrue(HeadBubble.isTouched());
		assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		float startX = centreX(), startY = centreY();
		assertFalse(bright(BorderFrameGreen.class, R.id.acceptShapeA));

		touch(MotionEvent.ACTION_MOVE, Utils.GREEN_TEST.centerX(), Utils.GREEN_TEST.centerY());
		assertTrue(bright(BorderFrameGreen.class, R.id.acceptShapeA));
		assertFalse(bright(BorderFrameRed.class, R.id.endShapeA));
		assertFalse(bright(BorderFrameYellow.class, R.id.snoozeShapeA));

		touch(MotionEvent.ACTION_MOVE, startX, startY);
		assertFalse(bright(BorderFrameGreen.class, R.id.acceptShapeA));
		touch(MotionEvent.ACTION_UP, startX, startY);
		assertFalse(HeadBubble.isTouched());
		assertNull(window(BorderFrameGreen.class));
		assertNull(window(BorderFrameRed.class));
		assertNull(window(BorderFrameYellow.class));
		assertNotNull(window(HeadBubble.class));
	}

	@Test
	public void droppedOnGreenTheCallIsAccepted() throws Exception {
		ring(NUMBER);
		dropOn(() -> Utils.GREEN_TEST);
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(broadcast.getAction());
		}
		assertTrue(actions.containsAll(Arrays.asList(Intent.ACTION_MEDIA_BUTTON, Intent.ACTION_HEADSET_PLUG)));
		assertWindowsClosed();
		assertEquals(PHONE_TASK, activityManager.getRunningTasks(1).get(0).id);
	}

	@Test
	public void droppedOnRedTheCallIsEnded() throws Exception {
		ring(NUMBER);
		dropOn(() -> Utils.RED_TEST);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, telephonyManager.getCallState());
		assertWindowsClosed();
	}

	@Test
	public void aDeclineThatTheTelephonyServiceRefusesClosesTheHeadAndTheNextCallStillShowsIt() throws Exception {
		PhoneShadows.Telephony.unavailable = true;
		ring(NUMBER);
		dropOn(() -> Utils.RED_TEST);
		assertEquals(TelephonyManager.CALL_STATE_RINGING, telephonyManager.getCallState());
		assertWindowsClosed();
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		ring(NUMBER);
		assertNotNull(window(HeadBubble.class));
	}

	@Test
	public void droppedOnYellowTheCallComesBackAfterThePostpone() throws Exception {
		ring(NUMBER);
		dropOn(() -> Utils.YELLOW_TEST);
		assertWindowsClosed();
		assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(MAIL_TASK, activityManager.getRunningTasks(1).get(0).id);

		shadowOf(handlerLooper()).idleFor(Duration.ofSeconds(Utils.POSTPONE_IN_SECONDS));
		settle();
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertNotNull(window(HeadBubble.class));
	}

	@Test
	public void aCallThatEndsWhileTheHeadIsHeldClosesOnRelease() throws Exception {
		Utils.MUTE_ON_TOUCH = true;
		ring(NUMBER);
		touch(MotionEvent.ACTION_DOWN, centreX(), centreY());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertNotNull(window(HeadBubble.class));
		touch(MotionEvent.ACTION_UP, centreX(), centreY());
		assertWindowsClosed();
	}

	@Test
	public void aCallTakenElsewhereClosesTheHeadAndARingDuringACallShowsNone() throws Exception {
		ring(NUMBER);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertWindowsClosed();
		ring(NUMBER);
		assertNull(window(HeadBubble.class));
	}

	@Test
	public void headsetStatesAreTracked() throws Exception {
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(Utils.HEADPHONES_CONNECTED, Utils.HEADPHONES);
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(Utils.HEADPHONES_UNCONNECTED, Utils.HEADPHONES);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		broadcast(bluetooth(BluetoothAdapter.STATE_CONNECTED));
		assertEquals(Utils.BLUETOOTH_CONNECTED, Utils.HEADPHONES);
		ring(NUMBER);
		assertEquals("Detected possible bluetooth connection to headset.", ShadowToast.getTextOfLatestToast());
		broadcast(bluetooth(BluetoothAdapter.STATE_DISCONNECTED));
		assertEquals(Utils.HEADPHONES_UNCONNECTED, Utils.HEADPHONES);
	}

	private static Intent bluetooth(int state) {
		return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
	}

	/** The phone rings: its call screen is on top, and the phone state broadcast goes out. */
	private void ring(String number) throws Exception {
		shadowOf(activityManager).setTasks(Arrays.asList(task(PHONE_TASK, "com.android.incallui.InCallActivity"),
				task(MAIL_TASK, "com.example.mail.MailActivity"), task(3, "com.android.launcher3.Launcher")));
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
	}

	private static RunningTaskInfo task(int id, String activity) {
		RunningTaskInfo task = new RunningTaskInfo();
		task.id = id;
		task.baseActivity = new ComponentName(activity.substring(0, activity.lastIndexOf('.')), activity);
		return task;
	}

	private void phoneState(String state, String number) throws Exception {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private void broadcast(Intent intent) throws Exception {
		context.sendBroadcast(intent);
		settle();
	}

	private Looper handlerLooper() {
		return BackgroundService.getHandlerThread().getLooper();
	}

	/** Until the main thread, the handler thread (and its short delays) and the host have nothing left to do. */
	private void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(handlerLooper()).idleFor(Duration.ofMillis(MyHandlerThread.DELAY_CHECK_PHONE_FOREGROUND));
			host.deliver();
		}
	}

	/** The shown window of a window class, or null. */
	private View window(Class<?> cls) {
		ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		for (View window : windowManager.getViews()) {
			if (cls.isInstance(window.getContext()) && window.getVisibility() == View.VISIBLE) {
				return window;
			}
		}
		return null;
	}

	private boolean bright(Class<?> frame, int brightShape) {
		return window(frame).findViewById(brightShape).getVisibility() == View.VISIBLE;
	}

	private float centreX() {
		head = window(HeadBubble.class);
		return ((WindowManager.LayoutParams) head.getLayoutParams()).x + Utils.BUBBLE_SIZE.x / 2;
	}

	private float centreY() {
		return ((WindowManager.LayoutParams) head.getLayoutParams()).y + Utils.BUBBLE_SIZE.y / 2;
	}

	private void touch(int action, float x, float y) throws Exception {
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		settle();
	}

	private void dropOn(java.util.function.Supplier<android.graphics.Rect> frame) throws Exception {
		touch(MotionEvent.ACTION_DOWN, centreX(), centreY());
		touch(MotionEvent.ACTION_MOVE, frame.get().centerX(), frame.get().centerY());
		touch(MotionEvent.ACTION_UP, frame.get().centerX(), frame.get().centerY());
	}

	private void assertWindowsClosed() {
		assertFalse(HeadBubble.IS_ACTIVE);
		for (Class<?> cls : Arrays.asList(HeadBubble.class, BorderFrameGreen.class, BorderFrameRed.class, BorderFrameYellow.class)) {
			assertNull(window(cls));
		}
	}
}
