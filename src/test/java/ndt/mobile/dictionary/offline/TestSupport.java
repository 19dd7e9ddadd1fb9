/*
 * Helpers that drive the app under Robolectric as a user would: writing dictionary databases and a
 * ZIP archive into the app's external folders, serving that archive over local HTTP, launching
 * TuDienActivity, tapping list rows, buttons and menu items, answering dialogs and permission
 * requests, and reading back the list and the meaning pane. Launch keeps its ActivityController in
 * a static field so later calls such as configuration changes reach the same activity. The app
 * works on background threads while the main looper is paused, so waitFor alternates advancing the
 * looper with short real sleeps until a condition holds or 15 seconds pass. Every action helper
 * idles the looper afterwards, so its effects are visible to the next assertion.
 */
package ndt.mobile.dictionary.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ndt.mobile.dictionary.offline.view.TuDienActivity;

/** Drives the app as a user would: files in its folders, launch, taps, menus and dialogs. */
class TestSupport {
    static final String PACKAGE = "ndt.mobile.dictionary.offline";
    /**
     * 19 English words in sorted order; the list shows the first 15, and tests refer to them by
     * index (2 is book, 4 is cat).
     */
    static final String[] EN = {"apple", "bird", "book", "bread", "cat", "chair", "city", "cloud", "dog",
            "door", "eat", "family", "fish", "flower", "friend", "garden", "happy", "o&#8242;clock", "rain"};
    static final String[] VN = {"an", "bien", "cho", "meo"};

    static File appDir(String name) {
        // Creates the folder if needed, so tests can write into it before the app has run.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/" + name);
        dir.mkdirs();
        return dir;
    }

    static String meaningOf(String word) {
        // Both the dictionary writer and the assertions on the meaning pane build the expected
        // HTML from this, so they always agree.
        return "<b>" + word + "</b> meaning of " + word;
    }

    /** A dictionary file as the app reads it: tb_dictionary, ids in word order, the given version. */
    static File writeDict(File file, int version, String... words) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tb_dictionary (id INTEGER PRIMARY KEY, word TEXT, content BLOB)");
        for (int i = 0; i < words.length; i++) {
            // Ids run from 1 in the order the words are given, so EN[i] gets id i + 1.
            db.execSQL("INSERT INTO tb_dictionary VALUES (?, ?, ?)",
                    new Object[]{i + 1, words[i], meaningOf(words[i]).getBytes()});
        }
        // The database version is written last; the provider refuses files of a version other than
        // the one installDicts writes.
        db.setVersion(version);
        db.close();
        return file;
    }

    static void installDicts() {
        writeDict(new File(appDir("dicts"), "envn68k.dict"), 1, EN);
        writeDict(new File(appDir("dicts"), "vnen.dict"), 1, VN);
    }

    /** The archive envn3.zip with both dictionaries, optionally padded in front to a given size. */
    static byte[] archive(long size) throws Exception {
        File tmp = Files.createTempDirectory("dicts").toFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"envn68k.dict", "vnen.dict"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(writeDict(new File(tmp, name), 1,
                        name.startsWith("en") ? EN : VN).toPath()));
            }
        }
        // When size is larger than the archive, zero bytes fill the front and the archive ends the
        // array: a 40000-byte archive with size 6520289 gets 6480289 zero bytes first; size 0
        // gives the bare archive.
        byte[] result = new byte[(int) Math.max(size, bytes.size())];
        System.arraycopy(bytes.toByteArray(), 0, result, result.length - bytes.size(), bytes.size());
        return result;
    }

    /** Serves the archive at the app's dicts_url. */
    static HttpServer serveArchive() throws Exception {
        byte[] zip = archive(0);
        // The port is fixed, so only one server can run at a time and callers must stop it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/envn3.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
        return server;
    }

    static ActivityController<TuDienActivity> controller;

    static TuDienActivity launch() {
        // setup runs the activity through create, start, resume and visible, as a real launch
        // does.
        controller = Robolectric.buildActivity(TuDienActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time, so background threads get up to 15 seconds; each pass also
        // advances the looper 200 ms and sleeps 5 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /** The words the list shows, header and footer left out. */
    static List<String> words(Activity activity) {
        List<String> words = new ArrayList<>();
        ListView list = list(activity);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Each row is built fresh from the adapter with no view to reuse, so rows not laid out on
        // screen are included too.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Only TextView rows are taken, which is how the header and footer drop out.
            if (row instanceof TextView) {
                words.add(((TextView) row).getText().toString());
            }
        }
        return words;
    }

    /** Each row the list has laid out, header and footer included, is a view of its own. */
    static void assertRowsDistinct(Activity activity) {
        ListView list = list(activity);
        HashSet<View> rows = new HashSet<>();
        // Only laid-out children are checked, and the set compares views by identity, so an
        // adapter handing the same view to two positions fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        assertEquals(list.getChildCount(), rows.size());
    }

    /** The HTML the meaning pane was last given, or null. */
    static String meaning(Activity activity) {
        WebView view = activity.findViewById(R.id.webview_content);
        // Robolectric records the last loadDataWithBaseURL call; its data is the HTML page.
        ShadowWebView.LoadDataWithBaseURL page = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return page == null ? null : page.data;
    }

    /** Taps the row that shows the given list index (the header is row 0). */
    static void tap(Activity activity, int index) {
        // The list index is shifted by one for the header: index 2 clicks position 3.
        list(activity).performItemClick(null, index + 1, 0);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static MenuItem menuItem(Activity activity, int id) {
        activity.openOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    static void selectMenu(Activity activity, int id) {
        // The item is picked through the activity's menu path, as a tap on an open options menu
        // would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
        activity.closeOptionsMenu();
        idle();
    }

    /** The latest dialog that is not a progress dialog, if showing. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog too, so it is excluded; otherwise a download progress
        // dialog would be taken for an error dialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the pending storage-permission request, if any; true when there was one. */
    static boolean answerPermission(Activity activity, boolean allow) {
        // The permission request is recorded as an activity started for result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (allow) {
            // Granting first means the app's own permission check agrees with the result delivered
            // below.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // The result carries the permission name and the granted or denied flag, as the system's
        // permission dialog returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
        return true;
    }
}
