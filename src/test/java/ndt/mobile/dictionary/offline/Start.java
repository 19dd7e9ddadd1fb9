package ndt.mobile.dictionary.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import ndt.mobile.dictionary.offline.view.TuDienActivity;

/**
 * Starts the app as Android does: the manifest's application, then the launcher activity. A
 * storage-permission request is answered as a user tapping Allow. Prints what the screen shows.
 * Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TuDienActivity activity = Robolectric.buildActivity(TuDienActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 20000;
        String screen = null;
        while (screen == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                System.out.println("Permission asked: " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " -> Allow");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                shadowOf(activity).receiveResult(request.intent, -1, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            }
            screen = describe(activity);
            Thread.sleep(5);
        }
        System.out.println(screen == null ? "Nothing shown yet: " + describeTab(activity) : screen);
    }

    private static String describeTab(TuDienActivity activity) {
        Fragment content = activity.getFragmentManager().findFragmentById(R.id.fragment_content);
        return "Tab: " + (content == null ? "none" : content.getClass().getSimpleName());
    }

    /** What the screen shows once it has settled, or null while it is loading. */
    private static String describe(TuDienActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
            return describeTab(activity) + "\nDialog: " + shadowOf(dialog).getMessage();
        }
        WebView meaning = activity.findViewById(R.id.webview_content);
        ListView list = activity.findViewById(R.id.list_view);
        if (meaning == null || list == null || list.getAdapter() == null) {
            return null;
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(meaning).getLastLoadDataWithBaseURL();
        if (page == null) {
            return null;
        }
        StringBuilder words = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            if (row instanceof TextView) {
                words.append(words.length() == 0 ? "" : ", ").append(((TextView) row).getText());
            }
        }
        return describeTab(activity) + "\nWords: " + words
                + "\nMeaning: " + page.data.replaceAll("<style>.*</style>", "").replaceAll("<br>", " | ").replaceAll("<[^>]*>", "");
    }
}
