package stubs.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in for tabs that hold activities: TabHost and TabSpec run their own code (Robolectric's default
 * shadows keep a fake tab list and start nothing), and LocalActivityManager starts each tab's activity through
 * Robolectric, as Android starts it inside the hosting activity, and keeps it by tab id.
 */
public class HostedTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		final Map<String, Activity> started = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			Activity a = started.get(id);
			if (a == null || !a.getIntent().filterEquals(intent)) {
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The replaced activity is dropped without being destroyed; Android's
				// LocalActivityManager destroys the old activity of that id when the intent
				// differs.
				a = Robolectric.buildActivity(c, intent).create().start().postCreate(null).resume().get();
				started.put(id, a);
			}
			return a.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
