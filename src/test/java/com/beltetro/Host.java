package com.beltetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.android.vending.billing.InAppBillingStandInService;
import com.quatelin.antivirus.engine.ScanService;
import com.quatelin.antivirus.engine.services.MonitorService;
import com.quatelin.mobile.io.RecursiveFileObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * The host's part that Robolectric leaves out, shared by the start (AppLauncher) and the tests:
 * started services are created and given their intents, the engine's ScanService is bound with its
 * real binder and billing with the stand-in's, the stand-in server answers through the JVM's HTTP
 * proxy settings, and the main looper is idled so that Messenger replies arrive.
 */
public final class Host {
	public static final String BILLING_INTENT = "com.android.vending.billing.InAppBillingService.BIND";

	private static StandInServer server = null;
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId = 0;
	private static final List<Intent> binds = new ArrayList<>();

	private Host() {
	}

	/** Starts the host with the billing stand-in as it is: unpaid. */
	public static void start() throws Exception {
		start(Robolectric.buildService(InAppBillingStandInService.class).create().get());
	}

	/** Starts the host, binding billing to the given service. */
	public static void start(Service billing) throws Exception {
		if (server == null) {
			server = StandInServer.start();
		}
		resetProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(BILLING_INTENT).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, billing.getClass()), billing.onBind(bind));

		// Binding with BIND_AUTO_CREATE creates the service, as the system would.
		Intent engine = new Intent(app, ScanService.class);
		IBinder binder = service(ScanService.class, engine).get().onBind(engine);
		binds.add(engine);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engine,
				new ComponentName(app, ScanService.class), binder);
		// The device's speech engine reports that it is ready; Robolectric's never does.
		shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		pump();
	}

	/**
	 * Robolectric keeps one class loader for all tests of a run, so the static state that a process
	 * would lose between two starts is cleared here.
	 */
	private static void resetProcess() throws Exception {
		services.clear();
		binds.clear();
		((List<?>) getStatic(ScanService.class, "listeners")).clear();
		setStatic(ScanService.class, "scanThread", null);
		setStatic(ScanService.class, "cancelScan", false);
		setStatic(ScanService.class, "isScheduledScan", false);
		setStatic(ScanService.class, "stopping", false);
		RecursiveFileObserver observer = (RecursiveFileObserver) getStatic(MonitorService.class, "observer");
		if (observer != null) {
			observer.stopWatching();
		}
		setStatic(MonitorService.class, "observer", null);
		setStatic(MonitorService.class, "running", false);
		setStatic(Utils.class, "notificationManager", null);
		setStatic(RemoteEngineListener.class, "handler", null);
	}

	/** The running instance of a service, created with the intent when it isn't yet. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
		ServiceController<T> controller = (ServiceController<T>) services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		return controller;
	}

	/**
	 * Runs the main looper one frame on (its clock moves only when told) and hands every started
	 * service its intent, until nothing is left.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void pump() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// Robolectric lists the intents of binds among the started services.
			if (intent.getComponent() == null || (intent.getExtras() == null && isBind(intent))) {
				continue;
			}
			try {
				Class type = Class.forName(intent.getComponent().getClassName());
				service(type, intent).withIntent(intent).startCommand(0, ++startId);
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException("No service for " + intent, e);
			}
		}
	}

	private static boolean isBind(Intent intent) {
		for (Intent bind : binds) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Pumps until the condition holds; false when it still doesn't after timeoutMs. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Sends a broadcast to the manifest's receivers and runs what they start. */
	public static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		pump();
	}

	/**
	 * What the kernel reports when a written file is closed: Robolectric's FileObserver reports
	 * creations and changes only, so the CLOSE_WRITE that the file monitor listens for is handed
	 * to the observer of the file's folder here.
	 */
	public static void fileWritten(File file) throws Exception {
		Object monitor = getStatic(MonitorService.class, "observer");
		Field field = RecursiveFileObserver.class.getDeclaredField("observers");
		field.setAccessible(true);
		for (Object observer : (List<?>) field.get(monitor)) {
			Field directory = observer.getClass().getDeclaredField("directory");
			directory.setAccessible(true);
			if (new File((String) directory.get(observer)).equals(file.getParentFile())) {
				((FileObserver) observer).onEvent(FileObserver.CLOSE_WRITE, file.getName());
			}
		}
		pump();
	}

	/** The voice of the app's engine listener. */
	public static TextToSpeech tts() {
		try {
			Field field = RemoteEngineListener.class.getDeclaredField("talker");
			field.setAccessible(true);
			return (TextToSpeech) field.get(Application.getAntivirusEngine().getRemoteListener());
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
