/*
 * Sets up the main screen: it removes the title bar, inflates the main layout, loads the log
 * level, and initializes the ads SDK and Firebase Analytics. It then finds the tab fragment,
 * initializes its tabs and logs a view_item event named after this activity. firebaseAnalytics and
 * tabFragment are assigned here, so logSelectItem and refreshTabs work only after onCreate has
 * run.
 */
package ndt.mobile.dictionary.offline.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import ndt.mobile.dictionary.offline.R;
import ndt.mobile.dictionary.offline.common.AppLogger;
import ndt.mobile.dictionary.offline.fragment.TabFragment;

public class TuDienActivity extends FragmentActivity {
	private TabFragment tabFragment = null;
	private FirebaseAnalytics firebaseAnalytics;

	// Logs a view_item analytics event carrying the given item name
	protected void logSelectItem(String itemName) {

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * Delegates to the tab fragment found in onCreate, so it must not be called before that.
	 */
	public void refreshTabs() {
		tabFragment.refreshData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		AppLogger.loadLogLevel();

		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

		// Obtain the FirebaseAnalytics instance.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The fragment is declared in the main layout and is cast to TabFragment before its tabs
		// are set up.
		tabFragment = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tab);
		tabFragment.initTabs();

		logSelectItem(TuDienActivity.class.getSimpleName());
	}
}
