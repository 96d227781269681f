// Host stand-in: Robolectric plays Android for the app here. This class does the host's part of a
// start and no more: it starts the stand-in servers on loopback, points the app's settings at them,
// launches the launcher activity as Android would, lets the splash hand over to the main screen
// and prints the filter rows that screen shows. README: mvn -q test -Dtest=AppStart
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elderix.samotravel.anextour.Fragment_Filter;
import com.elderix.samotravel.anextour.R;
import com.yandex.metrica.MetricaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubs.server.MetricaServer;
import stubs.server.TourApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Starts the app from its launcher entry and returns the main screen once its filter has loaded. */
	public static Activity start() throws Exception {
		boot();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity logo = launch(launch);
		System.out.println("Splash: " + logo.getClass().getSimpleName());
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			next = shadowOf(logo).getNextStartedActivity();
			if (next == null) Thread.sleep(50);
		}
		if (next == null) throw new IllegalStateException("the splash started nothing");
		// Only the intent the splash started is read; the splash is left resumed here, where
		// Android would pause and stop it before the main screen resumes.
		Activity main = launch(next);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Fragment_Filter.btnOK != null && Fragment_Filter.btnOK.isEnabled();
			}
		});
		return main;
	}

	/** Runs the main looper, as Android's main thread would, until the app's background work makes done true (10 s at most). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.call());
	}

	/** Starts the stand-in servers, points the settings at them, and binds the app's analytics service as Android would. */
	public static void boot() throws Exception {
		TourApiServer.start();
		MetricaServer.startShared();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MetricaService.class),
				Robolectric.setupService(MetricaService.class).onBind(null));
	}

	static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The filter rows as the main screen shows them: title and value of each row. */
	public static String rows() {
		ListAdapter a = Fragment_Filter.lvFilter.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, Fragment_Filter.lvFilter);
			TextView title = (TextView) row.findViewById(R.id.ConstText), value = (TextView) row.findViewById(R.id.VariableText);
			if (title != null) sb.append(title.getText()).append(": ").append(value.getText()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void run() throws Exception {
		Activity main = start();
		System.out.println("Started " + main.getClass().getSimpleName() + "\n" + rows());
	}
}
