package com.mimenia.maherz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Does Android's part for the tests: runs started services, delivers local broadcasts and
// records them. The app's statics outlive a test, so each test starts from them cleared.
class TestSupport {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new CopyOnWriteArrayList<>();
	final List<Intent> started = new ArrayList<>();

	TestSupport(String... actions) {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audioplayer_1583613501_aa42a69595_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1603826494_959cb3e04a_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for(String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) fail("timed out");
			// A frame's time goes by, so that layout passes run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	Intent waitForBroadcast(String action) {
		waitFor(() -> find(action) != null);
		return find(action);
	}

	Intent find(String action) {
		for(Intent intent : received) if(intent.getAction().equals(action)) return intent;
		return null;
	}

	// The next service started of the given class, others left for later; null when there is none.
	Intent nextStarted(Class<? extends Service> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent);
		for(Intent next : started) {
			if(next.getComponent().getClassName().equals(cls.getName()) && started.remove(next)) return next;
		}
		return null;
	}

	<S extends Service> ServiceController<S> run(Class<S> cls, Intent intent) {
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	// Waits for the next start of the given class, and runs it.
	<S extends Service> ServiceController<S> runNext(Class<S> cls) {
		Intent[] intent = { null };
		waitFor(() -> (intent[0] = nextStarted(cls)) != null);
		return run(cls, intent[0]);
	}
}
