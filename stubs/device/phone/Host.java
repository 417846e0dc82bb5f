/*
 * Stand-in for the host's part of started services, for tests and runs: Robolectric only records
 * startService and stopService. As Android does, this creates each started service once, hands it
 * every start intent in order, destroys it when it is stopped, and lists the running ones.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class Host {

	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/** Runs the main looper and hands on every start and stop, until none is left. */
	public void deliver() throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApplication = shadowOf(application);
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApplication.getNextStoppedService();
			if (intent != null) {
				destroy(intent.getComponent().getClassName());
				continue;
			}
			intent = shadowApplication.getNextStartedService();
			if (intent == null) {
				break;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				destroy(name);
			}
		}
		List<RunningServiceInfo> services = new ArrayList<RunningServiceInfo>();
		for (ServiceController<? extends Service> service : running.values()) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(application, service.get().getClass());
			services.add(info);
		}
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private void destroy(String name) {
		ServiceController<? extends Service> service = running.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	/** The running instance of a service, or null. */
	public <T extends Service> T get(Class<T> cls) {
		ServiceController<? extends Service> service = running.get(cls.getName());
		return service == null ? null : cls.cast(service.get());
	}
}
