/*
 * Stand-in for the floating-window library wei.mark.standout, which no registry serves: a small
 * replacement with only the members that the app calls. Each subclass is a Service whose windows
 * are overlays in the WindowManager; every command reaches the service as a start intent, so the
 * commands run in order on the main thread.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	private static final String ACTION_HIDE = "wei.mark.standout.HIDE";
	private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
	private static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";

	private final SparseArray<Window> windows = new SparseArray<Window>();
	private WindowManager windowManager;

	/** Shows the window with this id, creating it the first time. */
	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(getIntent(context, cls, ACTION_SHOW, id));
	}

	/** Hides the window with this id, where its flags allow it. */
	public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(getIntent(context, cls, ACTION_HIDE, id));
	}

	/** Removes every window of this class and stops its service. */
	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(getIntent(context, cls, ACTION_CLOSE_ALL, 0));
	}

	/** Hands data to a window: its onReceiveData is called with the sender's class and id. */
	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
			Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(getIntent(context, toCls, ACTION_SEND_DATA, toId).putExtra("requestCode", requestCode)
				.putExtra("data", data).putExtra("fromCls", fromCls).putExtra("fromId", fromId));
	}

	private static Intent getIntent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
		return new Intent(context, cls).setAction(action).putExtra("id", id);
	}

	public String getAppName() {
		return "";
	}

	public int getAppIcon() {
		return 0;
	}

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls,
			int fromId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent.getIntExtra("id", 0);
		Window window = windows.get(id);
		String action = intent.getAction();
		if (ACTION_SHOW.equals(action)) {
			if (window == null) {
				window = new Window(this);
				createAndAttachView(id, window);
				windowManager.addView(window, getParams(id, window));
				windows.put(id, window);
			}
			window.setVisibility(View.VISIBLE);
		} else if (ACTION_HIDE.equals(action)) {
			if (window != null && (getFlags(id) & StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) != 0) {
				window.setVisibility(View.GONE);
			}
		} else if (ACTION_SEND_DATA.equals(action)) {
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"),
					intent.getIntExtra("fromId", 0));
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (int i = 0; i < windows.size(); i++) {
			windowManager.removeView(windows.valueAt(i));
		}
		windows.clear();
		super.onDestroy();
	}

	/** Moves or resizes the window with this id; with FLAG_WINDOW_EDGE_LIMITS_ENABLE it stays on the screen. */
	public void updateViewLayout(int id, StandOutLayoutParams params) {
		if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
			DisplayMetrics display = getResources().getDisplayMetrics();
			params.x = Math.max(0, Math.min(params.x, display.widthPixels - params.width));
			params.y = Math.max(0, Math.min(params.y, display.heightPixels - params.height));
		}
		windowManager.updateViewLayout(windows.get(id), params);
	}

	/**
	 * Where and how large a window is, in pixels. A position of 0 is the left or top edge,
	 * Integer.MAX_VALUE the right or bottom edge, Integer.MIN_VALUE the centre; others stand as given.
	 */
	public class StandOutLayoutParams extends WindowManager.LayoutParams {

		@SuppressWarnings("deprecation")
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			super(w, h, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			int windowFlags = getFlags(id);
			if ((windowFlags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
				flags |= FLAG_NOT_FOCUSABLE;
			}
			if ((windowFlags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) == 0) {
				flags |= FLAG_LAYOUT_NO_LIMITS;
			}
			gravity = Gravity.TOP | Gravity.LEFT;
			DisplayMetrics display = getResources().getDisplayMetrics();
			x = position(xpos, w, display.widthPixels);
			y = position(ypos, h, display.heightPixels);
		}

		private int position(int pos, int size, int screen) {
			if (pos == Integer.MAX_VALUE) {
				return screen - size;
			}
			return pos == Integer.MIN_VALUE ? (screen - size) / 2 : pos;
		}
	}
}
