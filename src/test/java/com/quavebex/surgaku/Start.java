/*
 * Drives the app's services inside Robolectric, either from command-line style arguments or from
 * tests. main packs its arguments into a system property and runs the run test through JUnit. run
 * copies files, builds intents and hands each to start, then settle drains everything that start
 * set off. The shared state is one controller per service class, the list of received broadcasts
 * and a running start id. Each instance first clears static singletons and registers one receiver
 * for all BROADCASTS actions, so settle must follow every start before the next intent is sent.
 */
package com.quavebex.surgaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The start: plays Android's part for the app, the way adb push and am startservice do, with
 * Robolectric standing in for Android. Arguments: files to put into the app's private files folder,
 * then intents, each as
 *   -n ServiceClass -a action [--es|--ez|--ei|--el extra value]...
 * Each service is started with its intent, then every service that the app itself starts, one
 * instance per class; their workers and the main looper run until nothing is left to do. Every
 * AudioCache.broadcast.* and playlist manager broadcast.* is printed, and at the end whether
 * AudioCacheService is still in the foreground. The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Only these actions are recorded and printed; any other local broadcast passes unseen.
	 */
	static final String[] BROADCASTS = {
			"com.quavebex.surgaku.AudioCache.broadcast.SAVED", "com.quavebex.surgaku.AudioCache.broadcast.LOADED",
			"com.quavebex.surgaku.AudioCache.broadcast.CANCELLED", "com.quavebex.surgaku.AudioCache.broadcast.DOWNLOADING",
			"com.quavebex.surgaku.AudioCache.broadcast.DOWNLOADED", "com.quavebex.surgaku.AudioCache.broadcast.ALREADY_IN_CACHE",
			"com.quavebex.surgaku.AudioCache.broadcast.DELETED", "com.quavebex.surgaku.AudioCache.broadcast.ERROR",
			"com.quavebex.surgaku.AudioCache.broadcast.STATUS_CHANGE",
			PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
			PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED",
			PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED",
			PlaylistManager.getPrefix() + "broadcast.ERROR"};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Insertion order is kept, so settle idles IntentService loopers in the order their services
	 * were created.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Set only by run, so tests collect broadcasts without printing them.
	 */
	private boolean print;
	/**
	 * Each startCommand gets the next id, 1, 2, 3 and so on, never reused within one instance.
	 */
	private int startId;

	public Start() {
		// Each test is a new process to the app: statics that Robolectric does not reset start anew.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		PlaylistManager.setSharedPlaylist(null);
		AudioService.playlist = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final IntentFilter filter = new IntentFilter();
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : BROADCASTS) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (print) {
					final StringBuilder line = new StringBuilder(intent.getAction());
					// Sorting the keys keeps printed lines stable, e.g. an action followed by "a=1
					// b=x" whatever order the extras were put in.
					for (String key : new TreeSet<>(intent.getExtras().keySet())) {
						line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
					}
					System.out.println(line);
				}
			}
		}, filter);
	}

	/** The one instance of the service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// Builds the service and calls onCreate only on first use; later calls return the same
		// instance until stop removes it.
		return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
	}

	@SuppressWarnings("unchecked")
	void start(Intent intent) throws ClassNotFoundException {
		// The intent must name a loadable class, or ClassNotFoundException is thrown before any
		// service is touched.
		final Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		service(serviceClass);
		// Delivers onStartCommand with flags 0 to the instance made or found just above.
		services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
	}

	/** Starts each service that the app started since the last call; whether there was one. */
	private boolean startStartedServices() throws ClassNotFoundException {
		boolean started = false;
		// getNextStartedService consumes the queue, so each intent the app started is delivered
		// exactly once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
			start(intent);
		}
		return started;
	}

	/** Android's stopService: the instance is destroyed and a later start makes a new one. */
	void stop(Class<? extends Service> serviceClass) {
		// Removing the controller makes the next service or start call build a fresh instance.
		services.remove(serviceClass).destroy();
	}

	/** Starts what the app started and runs workers and the main looper until nothing is left. */
	void settle() throws Exception {
		// Repeats until one full pass starts no service and finds the main looper already idle.
		for (boolean busy = true; busy; ) {
			busy = startStartedServices();
			for (ServiceController<? extends Service> controller : services.values()) {
				if (controller.get() instanceof IntentService) {
					// An IntentService handles its intents on its own looper, so that looper is
					// idled here; the field is read by reflection.
					shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				}
			}
			// The serial executor runs tasks one at a time in order, so waiting on this empty task
			// waits for every AsyncTask queued before it.
			final FutureTask<Void> asyncTasks = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(asyncTasks);
			asyncTasks.get();
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				// Work run on the main looper may start services or queue tasks, so another pass
				// is needed.
				busy = true;
			}
		}
	}

	/** Like settle, but waits on no worker: for a worker that is held up until the test lets it go. */
	void await(BooleanSupplier condition) throws Exception {
		// Polls every 10 ms for up to 10 s; unlike settle it neither idles IntentService loopers
		// nor waits on AsyncTasks.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			startStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean inForeground(Class<? extends Service> serviceClass) {
		final Service service = service(serviceClass);
		// A service counts as in the foreground once a notification has been set, as long as
		// stopForeground has not been called since.
		return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
	}

	List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps the text after the last dot, e.g. "...AudioCache.broadcast.SAVED" becomes
			// "SAVED"; both ERROR actions become "ERROR".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	@Test
	public void run() throws Exception {
		print = true;
		// main joins the arguments with newlines, so an argument containing a newline would be
		// split here.
		final String[] args = System.getProperty("start.args").split("\n");
		int i = 0;
		// Arguments before the first "-n" are files, copied into the files folder under their own
		// names, replacing any already there.
		for (; i < args.length && !args[i].equals("-n"); i++) {
			final File file = new File(args[i]);
			Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		while (i < args.length) {
			// "-n AudioCacheService" names com.quavebex.surgaku.AudioCacheService.
			final Intent intent = new Intent().setClassName(app, "com.quavebex.surgaku." + args[i + 1]);
			for (i += 2; i < args.length && !args[i].equals("-n"); ) {
				final String option = args[i++];
				if (option.equals("-a")) {
					intent.setAction(args[i++]);
					continue;
				}
				// Each extra option takes a key and a value, e.g. "--ei count 3" puts the int 3.
				final String key = args[i++], value = args[i++];
				switch (option) {
					case "--es": intent.putExtra(key, value); break;
					case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
					case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
					case "--el": intent.putExtra(key, Long.parseLong(value)); break;
					default: throw new IllegalArgumentException("Unknown option " + option);
				}
			}
			// Each intent is settled before the next one is parsed.
			start(intent);
			settle();
		}
		// Checked first because inForeground would otherwise create the service just to ask.
		if (services.containsKey(AudioCacheService.class)) {
			System.out.println("AudioCacheService in foreground: " + inForeground(AudioCacheService.class));
		}
	}

	public static void main(String[] args) {
		System.setProperty("start.args", String.join("\n", args));
		final Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Exits with 1 and prints the stack traces on any failure, otherwise with 0.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
