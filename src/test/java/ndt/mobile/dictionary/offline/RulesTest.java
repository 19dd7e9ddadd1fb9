/*
 * Tests the rules and failure paths behind the features: where the dictionary archive may come
 * from (an expansion file of the exact expected size, an earlier download in tmp/, or the
 * network), the dialogs raised when downloading or unzipping fails and how their OK button
 * retries, repeated permission requests, the 150-word history cap, entity display in the list and
 * the log level. Each test sets up network state, granted permission and files in the app's
 * folders before calling launch, because the app decides what to do at start. Dialogs appear after
 * background work, so tests wait for the dialog whose message matches rather than checking at
 * once.
 */
package ndt.mobile.dictionary.offline;

import static ndt.mobile.dictionary.offline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ndt.mobile.dictionary.offline.common.AppLogger;
import ndt.mobile.dictionary.offline.dao.WordDao;
import ndt.mobile.dictionary.offline.dao.WordDaoFactory;
import ndt.mobile.dictionary.offline.model.Word;
import ndt.mobile.dictionary.offline.view.TuDienActivity;

/** The rules and error paths that the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Size the expansion file must have to be used: the first test shows a file one byte longer is
     * ignored and one of exactly this size is unzipped.
     */
    static final long EXPANSION_SIZE = 6520289L;

    static void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection; otherwise a connected Wi-Fi
        // network is reported.
        shadowOf(manager).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void grantStorage() {
        // Granting before launch means the app starts without asking for storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void waitForDialog(TuDienActivity activity, int message) throws InterruptedException {
        // Matches on the message text, since the error and network dialogs are both AlertDialogs
        // and only the message tells them apart.
        waitFor(activity.getString(message), () -> dialog() != null
                && activity.getString(message).equals(shadowOf(dialog()).getMessage().toString()));
    }

    @Test
    public void archiveFromExpansionFileOfExactSizeOrEarlierDownloadWithoutNetwork() throws Exception {
        grantStorage();
        setNetwork(false);
        // The expansion file sits at Android/obb/<package>/main.9.<package>.obb on external
        // storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.9." + PACKAGE + ".obb");
        obb.getParentFile().mkdirs();
        // One byte over the expected size, so this file is not used; with no network, the app can
        // only report the network as unavailable.
        Files.write(obb.toPath(), archive(EXPANSION_SIZE + 1));
        TuDienActivity activity = launch();
        waitForDialog(activity, R.string.msg_network_unavailable);

        // An earlier complete download in tmp/ is unzipped.
        Files.write(new File(appDir("tmp"), "envn3.zip").toPath(), archive(EXPANSION_SIZE));
        // OK retries, and this time the complete envn3.zip already in tmp/ is found and unzipped
        // without the network.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("words from the earlier download", () -> words(activity).size() == 15);

        // The expansion file of the exact size is unzipped.
        for (File f : appDir("dicts").listFiles()) f.delete();
        new File(appDir("tmp"), "envn3.zip").delete();
        Files.write(obb.toPath(), archive(EXPANSION_SIZE));
        activity.refreshTabs();
        waitFor("words from the expansion file", () -> new File(appDir("dicts"), "vnen.dict").exists() && words(activity).size() == 15);
        // Unzipping the expansion file needs no network, so no dialog is raised.
        assertNull(dialog());
    }

    @Test
    public void networkUnavailableAndFailedDownloadRaiseDialogsWhoseOkRetries() throws Exception {
        grantStorage();
        setNetwork(false);
        TuDienActivity activity = launch();
        waitForDialog(activity, R.string.msg_network_unavailable);

        setNetwork(true);
        // With the network up but nothing serving the archive, the retry fails and raises the
        // error dialog.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitForDialog(activity, R.string.msg_error_occurred);

        HttpServer server = serveArchive();
        try {
            // The archive is now served, so this retry downloads it and the list fills.
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            waitFor("word list", () -> words(activity).size() == 15);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void archiveThatFailsToUnzipRaisesTheErrorDialogAndLeavesNoDictionary() throws Exception {
        grantStorage();
        byte[] zip = archive(EXPANSION_SIZE);
        // An invalid block type at the start of vnen.dict's compressed data breaks the second entry.
        int name = new String(zip, StandardCharsets.ISO_8859_1).indexOf("vnen.dict");
        // A ZIP local header stores the extra-field length right before the file name (low byte at
        // name - 2), so name plus name length plus extra length is the first byte of vnen.dict's
        // data; the first occurrence of the name is its local header.
        zip[name + "vnen.dict".length() + (zip[name - 2] & 0xff)] = (byte) 0xFF;
        Files.write(new File(appDir("tmp"), "envn3.zip").toPath(), zip);
        TuDienActivity activity = launch();
        waitForDialog(activity, R.string.msg_error_occurred);
        // A failed unzip leaves neither dictionary in dicts/, not even the first entry.
        assertFalse(new File(appDir("dicts"), "envn68k.dict").exists());
        assertFalse(new File(appDir("dicts"), "vnen.dict").exists());
    }

    @Test
    public void deniedPermissionIsAskedAgainUntilTheUserSaysNotToAsk() throws Exception {
        TuDienActivity activity = launch();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // With a rationale to show, a denial leads the app to ask again, so another request is
        // pending for the answers below.
        waitFor("permission request", () -> answerPermission(activity, false));
        // "Don't ask again": the system shows no rationale and denies at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        // After this last denial with no rationale, the app stops asking, so no further request is
        // pending.
        assertTrue(answerPermission(activity, false));
        assertFalse(answerPermission(activity, false));
    }

    @Test
    public void historyIsKeptTo150NewestWords() throws Exception {
        installDicts();
        WordDao history = WordDaoFactory.create(RuntimeEnvironment.getApplication(), "dict.db", "tb_history");
        // 155 history rows with ids 1 to 155; the history tab must trim them to 150.
        for (int i = 1; i <= 155; i++) {
            history.insert(new Word(i, "w" + i, "m" + i));
        }
        TuDienActivity activity = launch();
        click(activity, R.id.history_view_tab);
        waitFor("history trimmed", () -> {
            try {
                return history.getEntries().size() == 150;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<Word> kept = history.getEntries();
        // Newest first: w155 down to w6, so w1 to w5 are dropped.
        assertEquals("w155", kept.get(0).getWord());
        assertEquals("w6", kept.get(149).getWord());
    }

    @Test
    public void primeEntityIsShownAsApostropheInTheList() throws Exception {
        // The list shows &#8242; in the stored word as an apostrophe.
        writeDict(new File(appDir("dicts"), "envn68k.dict"), 1, "o&#8242;clock");
        writeDict(new File(appDir("dicts"), "vnen.dict"), 1, VN);
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        assertEquals(Arrays.asList("o'clock"), words(activity));
    }

    @Test
    public void logLevelIsReadFromLogProperties() {
        launch();
        ShadowLog.clear();
        AppLogger.info("level", "info");
        AppLogger.error("level", "error");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("level");
        // Of one info and one error call, only the error reaches the log, so the configured level
        // drops info.
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
    }
}
