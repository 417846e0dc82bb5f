/*
 * Stand-in for the floating-window library wei.mark.standout, which no registry serves: the view
 * that one floating window shows.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class Window extends FrameLayout {

	public Window(Context context) {
		super(context);
	}
}
