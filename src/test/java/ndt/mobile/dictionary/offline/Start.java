package ndt.mobile.dictionary.offline;

import static ndt.mobile.dictionary.offline.TestSupport.*;

import android.app.AlertDialog;
import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ndt.mobile.dictionary.offline.view.TuDienActivity;

/**
 * Starts the app as Android does: the manifest's application, then the launcher activity. The
 * storage-permission request is answered as a user tapping Allow. Prints what the screen shows.
 * Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TuDienActivity activity = launch();
        // Gives up after 20 s, and stops as soon as a dialog or a meaning is showing.
        long deadline = System.currentTimeMillis() + 20000;
        while (dialog() == null && meaning(activity) == null && System.currentTimeMillis() < deadline) {
            // Tried on every pass, since the request may appear on any looper turn.
            if (answerPermission(activity, true)) {
                System.out.println("Permission asked: write external storage -> Allow");
            }
            Thread.sleep(5);
            idle();
        }
        Fragment tab = content(activity);
        System.out.println("Tab: " + (tab == null ? "none" : tab.getClass().getSimpleName()));
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + Shadows.shadowOf(dialog).getMessage());
        } else {
            System.out.println("Words: " + String.join(", ", words(activity)));
            String page = meaning(activity);
            // Drops the style block, turns <br> into " | " and strips the other tags for a
            // one-line print.
            System.out.println("Meaning: " + (page == null ? "none" : page.replaceAll("<style>.*</style>", "")
                    .replaceAll("<br>", " | ").replaceAll("<[^>]*>", "")));
        }
    }
}
