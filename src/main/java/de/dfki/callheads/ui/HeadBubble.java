package de.dfki.callheads.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.dfki.callheads.MyHandlerThread;
import de.dfki.callheads.R;
import de.dfki.callheads.Utils;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * The caller's head, floating over the screen during an incoming call. Dragged onto a frame it
 * accepts (green), declines (red) or postpones (yellow) the call.
 */
public class HeadBubble extends StandOutWindow {

	private static final String TAG = "HeadBubble";

	public static boolean IS_ACTIVE = false;

	private static boolean touched = false;

	private StandOutLayoutParams params;

	public static boolean isTouched() {
		return touched;
	}

	@Override
	public void createAndAttachView(final int id, FrameLayout frame) {
		ImageView head = new ImageView(this);
		if (MyHandlerThread.incomingImg != null) {
			head.setImageBitmap(MyHandlerThread.incomingImg);
		} else {
			head.setImageResource(R.drawable.head);
		}
		head.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(head, new FrameLayout.LayoutParams(Utils.BUBBLE_SIZE.x, Utils.BUBBLE_SIZE.y));

		// UI 0: name and number below the head, 2: on the head, 1: in the HeaderFrame.
		if (Utils.WHICH_UI != 1) {
			TextView caller = HeaderFrame.createCallerView(this);
			FrameLayout.LayoutParams callerParams = new FrameLayout.LayoutParams(Utils.BUBBLE_SIZE.x,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			if (Utils.WHICH_UI == 0) {
				callerParams.gravity = Gravity.TOP;
				callerParams.topMargin = Utils.BUBBLE_SIZE.y;
			}
			frame.addView(caller, callerParams);
		}

		// Animation 0: the head pulses (glow), 1: it shakes, 2: it stays still.
		Animation animation = null;
		if (Utils.WHICH_ANIM == 0) {
			animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(600);
		} else if (Utils.WHICH_ANIM == 1) {
			animation = new RotateAnimation(-10f, 10f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			animation.setDuration(80);
		}
		if (animation != null) {
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			head.startAnimation(animation);
		}

		frame.setOnTouchListener(new View.OnTouchListener() {

			private float downX, downY;
			private int startX, startY;
			private Rect frameUnderHead;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touched = true;
					downX = event.getRawX();
					downY = event.getRawY();
					startX = params.x;
					startY = params.y;
					frameUnderHead = null;
					if (Utils.MUTE_ON_TOUCH) {
						sendToHandlerThread(MyHandlerThread.WHAT_TOUCHED_MUTE);
					}
					show(HeadBubble.this, BorderFrameRed.class, Utils.RED_ID);
					show(HeadBubble.this, BorderFrameGreen.class, Utils.GREEN_ID);
					show(HeadBubble.this, BorderFrameYellow.class, Utils.YELLOW_ID);
					break;
				case MotionEvent.ACTION_MOVE:
					params.x = startX + (int) (event.getRawX() - downX);
					params.y = startY + (int) (event.getRawY() - downY);
					updateViewLayout(id, params);
					// The frames change their look only when the head enters or leaves one.
					Rect frame = isOn(Utils.GREEN_TEST) ? Utils.GREEN_TEST : isOn(Utils.RED_TEST) ? Utils.RED_TEST
							: isOn(Utils.YELLOW_TEST) ? Utils.YELLOW_TEST : null;
					if (frame != frameUnderHead) {
						frameUnderHead = frame;
						sendMovedOn(id, BorderFrameRed.class, Utils.RED_ID, Utils.RED_TEST);
						sendMovedOn(id, BorderFrameGreen.class, Utils.GREEN_ID, Utils.GREEN_TEST);
						sendMovedOn(id, BorderFrameYellow.class, Utils.YELLOW_ID, Utils.YELLOW_TEST);
					}
					break;
				case MotionEvent.ACTION_UP:
					touched = false;
					if (isOn(Utils.GREEN_TEST)) {
						sendToHandlerThread(MyHandlerThread.WHAT_ACCEPT_CALL);
					} else if (isOn(Utils.RED_TEST)) {
						sendToHandlerThread(MyHandlerThread.WHAT_DECLINE_CALL);
					} else if (isOn(Utils.YELLOW_TEST)) {
						sendToHandlerThread(MyHandlerThread.WHAT_POSTPONE_CALL);
					} else {
						hide(HeadBubble.this, BorderFrameRed.class, Utils.RED_ID);
						hide(HeadBubble.this, BorderFrameGreen.class, Utils.GREEN_ID);
						hide(HeadBubble.this, BorderFrameYellow.class, Utils.YELLOW_ID);
						sendToHandlerThread(MyHandlerThread.WHAT_HEAD_MOVED);
					}
					break;
				}
				return true;
			}
		});
	}

	/**
	 * True while the centre of the head is inside the frame's rectangle.
	 */
	private boolean isOn(Rect frame) {
		return frame != null && frame.contains(params.x + Utils.BUBBLE_SIZE.x / 2, params.y + Utils.BUBBLE_SIZE.y / 2);
	}

	/**
	 * Tells a frame whether the head is on it, so that it turns bright or dark.
	 */
	private void sendMovedOn(int id, Class<? extends StandOutWindow> frameClass, int frameId, Rect frame) {
		Bundle data = new Bundle();
		data.putBoolean(Utils.ON_POSTPONE, isOn(frame));
		sendData(this, frameClass, frameId, Utils.MOVED_ON, data, HeadBubble.class, id);
	}

	private void sendToHandlerThread(int what) {
		MyHandlerThread.getMyHandlerThread(this).sendEmptyMessageDelayed(TAG, what, MyHandlerThread.DELAY_IMMEDIATLY);
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		params = new StandOutLayoutParams(id, Utils.BUBBLE_SIZE.x, LayoutParams.WRAP_CONTENT, Integer.MIN_VALUE,
				Integer.MIN_VALUE);
		return params;
	}

	@Override
	public int getFlags(int id) {
		return StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}
}
