/*
 * Stand-in for the floating-window library wei.mark.standout, which no registry serves: the
 * window flags that the app uses.
 */
package wei.mark.standout.constants;

public class StandOutFlags {

	/** A moved window stays on the screen. */
	public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1;

	/** The window takes no focus. */
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;

	/** The window may be hidden and shown again instead of closed. */
	public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
}
