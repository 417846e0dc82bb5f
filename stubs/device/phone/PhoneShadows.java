/*
 * Stand-ins for the phone's system services, for tests and runs: its telephony service, which ends
 * the ringing call (or, when a test makes it unavailable, is refused), and its task stack, which
 * moves a task to the front.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PhoneShadows {

	/** TelephonyManager's private getITelephony() answers with the phone's telephony service. */
	@Implements(TelephonyManager.class)
	public static class Telephony extends ShadowTelephonyManager {

		public static boolean unavailable;

		@Implementation
		protected static ITelephony getITelephony() {
			if (unavailable) {
				throw new SecurityException("no access to the telephony service");
			}
			return new ITelephony() {
				@Override
				public boolean endCall() {
					// As on a phone: the call state goes back to IDLE, told by the usual broadcast.
					Context context = RuntimeEnvironment.getApplication();
					shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
							.setCallState(TelephonyManager.CALL_STATE_IDLE);
					context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
							.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
					return true;
				}
			};
		}
	}

	/** moveTaskToFront puts the task on top of the running tasks. */
	@Implements(ActivityManager.class)
	public static class TaskStack extends ShadowActivityManager {

		@Implementation
		protected void moveTaskToFront(int taskId, int flags, Bundle options) {
			List<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>(getRunningTasks(Integer.MAX_VALUE));
			for (RunningTaskInfo task : tasks) {
				if (task.id == taskId) {
					tasks.remove(task);
					tasks.add(0, task);
					setTasks(tasks);
					return;
				}
			}
		}
	}
}
