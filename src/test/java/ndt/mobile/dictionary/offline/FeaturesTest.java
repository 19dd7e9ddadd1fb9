/*
 * End-to-end tests that start TuDienActivity and drive each user-facing feature through the
 * helpers in TestSupport: tabs, first-run download, word list, search, history, saved words,
 * switching dictionary, the about dialog, rotation and the dictionary content provider. Most tests
 * first call installDicts so both dictionary files already sit in the app's dicts folder, then
 * launch, then wait until the first meaning is loaded before acting. The database tables
 * tb_history and tb_saved are read back through the app's own DAO to check what was stored.
 * Because the word list and meaning load asynchronously, every check that follows an action waits
 * with waitFor or idles the looper first.
 */
package ndt.mobile.dictionary.offline;

import static ndt.mobile.dictionary.offline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ndt.mobile.dictionary.offline.dao.WordDaoFactory;
import ndt.mobile.dictionary.offline.exception.DictionaryException;
import ndt.mobile.dictionary.offline.fragment.DictionaryFragment;
import ndt.mobile.dictionary.offline.fragment.HistoryFragment;
import ndt.mobile.dictionary.offline.fragment.SavedWordsFragment;
import ndt.mobile.dictionary.offline.model.Word;
import ndt.mobile.dictionary.offline.view.TuDienActivity;

/** Each feature of the app, run from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    /**
     * Reads the words of a table in dict.db through the app's DAO, in the order the DAO returns
     * them, which these tests expect to be newest first for history and saved words.
     */
    static List<String> stored(String table) {
        List<String> words = new ArrayList<>();
        try {
            for (Word w : WordDaoFactory.create(RuntimeEnvironment.getApplication(), "dict.db", table).getEntries()) {
                words.add(w.getWord());
            }
        } catch (DictionaryException e) {
            // A checked DictionaryException becomes an AssertionError, so callers and waitFor
            // lambdas need not declare it.
            throw new AssertionError(e);
        }
        return words;
    }

    /** Taps the word at the list index and waits for its meaning. */
    static void lookUp(TuDienActivity activity, int index) throws InterruptedException {
        tap(activity, index);
        // The meaning pane loads asynchronously, so the tap alone does not prove the word is
        // shown; the wait makes the following lookups and saves act on this word.
        waitFor("meaning of " + EN[index], () -> meaning(activity).contains(meaningOf(EN[index])));
    }

    /** Picks the menu item, checks its confirmation, says yes, and checks the table and list are empty. */
    static void confirmEmptying(TuDienActivity activity, int menuId, int confirmId, String table) {
        selectMenu(activity, menuId);
        assertEquals(activity.getString(confirmId), shadowOf(dialog()).getMessage());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Both the stored table and the list on screen must be empty, so emptying that only
        // cleared one of them fails here.
        assertTrue(stored(table).isEmpty());
        assertTrue(words(activity).isEmpty());
    }

    static int backgroundOf(View view) {
        // Gives the drawable resource id the background was inflated from, which is how the tests
        // tell an active tab (bg_button_on) from an inactive one.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Only the active tab gets bg_button_on, and opening an empty history or wordbook raises a
     * toast saying nothing is there yet.
     */
    @Test
    public void launchShowsDictionaryTabAndTabsSwitch() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        assertTrue(content(activity) instanceof DictionaryFragment);
        assertEquals(R.drawable.bg_button_on, backgroundOf(activity.findViewById(R.id.dictionary_view_tab)));

        click(activity, R.id.history_view_tab);
        assertTrue(content(activity) instanceof HistoryFragment);
        assertEquals(R.drawable.bg_button_on, backgroundOf(activity.findViewById(R.id.history_view_tab)));
        assertEquals(R.drawable.bg_button_default, backgroundOf(activity.findViewById(R.id.dictionary_view_tab)));
        waitFor("empty history toast", () -> activity.getString(R.string.msg_not_lookup_yet).equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.my_wordbook_view_tab);
        assertTrue(content(activity) instanceof SavedWordsFragment);
        assertEquals(R.drawable.bg_button_on, backgroundOf(activity.findViewById(R.id.my_wordbook_view_tab)));
        waitFor("empty wordbook toast", () -> activity.getString(R.string.msg_not_save_word_yet).equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.dictionary_view_tab);
        assertTrue(content(activity) instanceof DictionaryFragment);
        click(activity, R.id.changeDict);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_change_dict));
    }

    /**
     * No dictionaries are installed here, so launch must request storage permission, download the
     * archive from the local server and unzip both files before any word appears.
     */
    @Test
    public void firstLaunchAsksPermissionDownloadsAndUnzips() throws Exception {
        HttpServer server = serveArchive();
        try {
            TuDienActivity activity = launch();
            waitFor("permission request", () -> answerPermission(activity, true));
            waitFor("word list", () -> meaning(activity) != null);
            assertTrue(new File(appDir("dicts"), "envn68k.dict").exists());
            assertTrue(new File(appDir("dicts"), "vnen.dict").exists());
            // EN has 19 words but only the first 15 are listed.
            assertEquals(Arrays.asList(EN).subList(0, 15), words(activity));
        } finally {
            // The server binds a fixed port, so it is stopped in finally even when an assertion
            // fails, or the next test that serves the archive could not bind.
            server.stop(0);
        }
    }

    /**
     * The first word's meaning is shown at launch without being recorded in history.
     */
    @Test
    public void wordListShowsFirst15WordsAndFirstMeaningOutsideHistory() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("first meaning", () -> meaning(activity) != null);
        assertEquals(Arrays.asList(EN).subList(0, 15), words(activity));
        // More than one laid-out child shows the list got real height rather than collapsing.
        assertTrue("the list has room on screen", list(activity).getChildCount() > 1);
        assertTrue(meaning(activity).contains(meaningOf("apple")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_content).getVisibility());
        assertTrue(stored("tb_history").isEmpty());
    }

    @Test
    public void searchListsWordsFromTheTypedTextAndShowsFirstMatch() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        ((android.widget.EditText) activity.findViewById(R.id.edittext_seacher)).setText("  FLO ");
        waitFor("search result", () -> words(activity).get(0).equals("flower"));
        // Search lists words from the first match to the end of the dictionary: EN indices 13 to
        // 18, six words, fewer than 15 because the dictionary runs out.
        assertEquals(Arrays.asList(EN).subList(13, 19), words(activity));
        assertTrue(meaning(activity).contains(meaningOf("flower")));
        assertRowsDistinct(activity);
    }

    @Test
    public void tappingAWordShowsItAndPutsItOnTopOfHistoryOnce() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        // Looking up index 2 (book), 4 (cat), then 2 (book) again leaves history as book then cat:
        // the repeated word moves to the top and is not stored twice.
        lookUp(activity, 2);
        lookUp(activity, 4);
        lookUp(activity, 2);
        assertEquals(Arrays.asList("book", "cat"), stored("tb_history"));
    }

    @Test
    public void saveStoresTheShownWordOnce() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        click(activity, R.id.btn_save);
        // Saving the same shown word twice still stores one row.
        click(activity, R.id.btn_save);
        assertEquals(activity.getString(R.string.msg_saved_word), ShadowToast.getTextOfLatestToast());
        // With nothing tapped, the shown word is the first one, apple.
        assertEquals(Arrays.asList("apple"), stored("tb_saved"));
    }

    @Test
    public void switchingDictionaryFlipsTitleKeepsChoiceAndReloads() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        MenuItem item = menuItem(activity, R.id.menu_change_dict);
        // The menu title names the dictionary to switch to, so it flips after each switch.
        assertEquals(activity.getString(R.string.menu_vn_en), item.getTitle());
        selectMenu(activity, R.id.menu_change_dict);
        assertEquals(activity.getString(R.string.menu_en_vn), item.getTitle());
        // The chosen dictionary file is kept in the default preferences under dict_key, so it
        // survives a restart.
        assertEquals("vnen.dict", PreferenceManager.getDefaultSharedPreferences(activity).getString("dict_key", null));
        waitFor("Vietnamese list", () -> words(activity).equals(Arrays.asList(VN)));

        selectMenu(activity, R.id.menu_change_dict);
        assertEquals(activity.getString(R.string.menu_vn_en), item.getTitle());
        waitFor("English list", () -> words(activity).equals(Arrays.asList(EN).subList(0, 15)));
    }

    @Test
    public void historyTabListsNewestFirstSavesAndClearsAll() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        // Index 1 is bird and index 3 is bread; the history tab then lists them newest first.
        lookUp(activity, 1);
        lookUp(activity, 3);
        click(activity, R.id.history_view_tab);
        waitFor("history list", () -> words(activity).equals(Arrays.asList("bread", "bird")));
        assertRowsDistinct(activity);
        // List index 1 in history is bird, so this tap shows bird's meaning.
        tap(activity, 1);
        // The header and footer rows have no word behind them.
        list(activity).performItemClick(null, 0, 0);
        // With two words, position 3 is the footer; bird must still be shown after both clicks.
        list(activity).performItemClick(null, 3, 0);
        assertTrue(meaning(activity).contains(meaningOf("bird")));
        // Save on the history tab stores the word last shown there.
        click(activity, R.id.btn_save);
        assertEquals(Arrays.asList("bird"), stored("tb_saved"));

        confirmEmptying(activity, R.id.menu_clear_all, R.string.clear_all_confirm, "tb_history");
    }

    @Test
    public void wordbookListsNewestFirstDeletesOnLongPressAndRemovesAll() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        // Saving apple, book and cat in that order makes the wordbook list them cat, book, apple.
        for (int i : new int[]{0, 2, 4}) {
            lookUp(activity, i);
            click(activity, R.id.btn_save);
        }
        click(activity, R.id.my_wordbook_view_tab);
        waitFor("wordbook", () -> words(activity).equals(Arrays.asList("cat", "book", "apple")));
        assertRowsDistinct(activity);
        // List index 2 in the wordbook is apple.
        tap(activity, 2);
        // Positions 0 and 4 are the header and the footer of the three-row list; clicking them
        // leaves apple shown.
        list(activity).performItemClick(null, 0, 0);
        list(activity).performItemClick(null, 4, 0);
        assertTrue(meaning(activity).contains(meaningOf("apple")));
        // A long press on the footer is not handled and opens no delete dialog.
        assertFalse(list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 4, 0));
        assertNull(dialog());

        // Position 2 is list index 1, book, whose name is formatted into the delete confirmation.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 2, 0);
        assertEquals(activity.getString(R.string.deleted_confirm, "book"), shadowOf(dialog()).getMessage());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cat", "apple"), stored("tb_saved"));
        assertEquals(Arrays.asList("cat", "apple"), words(activity));

        confirmEmptying(activity, R.id.menu_remove_all, R.string.remove_all_confirm, "tb_saved");
    }

    @Test
    public void aboutDialogOnEachTabAndPrivacyPageInBrowser() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        // The about menu item gives the same dialog on each of the three tabs; the loop ends on
        // the dictionary tab, whose dialog is used below.
        for (int tab : new int[]{R.id.history_view_tab, R.id.my_wordbook_view_tab, R.id.dictionary_view_tab}) {
            click(activity, tab);
            selectMenu(activity, R.id.menu_about);
            assertEquals(activity.getString(R.string.author_copy_right), shadowOf(dialog()).getMessage());
            assertEquals(activity.getString(R.string.app_name), shadowOf(dialog()).getTitle());
        }
        // The neutral button opens the privacy page as an intent with that URI as its data.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Uri.parse("http://publisher.example/html/privacy.html"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rotationShowsLandscapeSearchBoxAndNarrowsTheList() throws Exception {
        installDicts();
        TuDienActivity activity = launch();
        waitFor("word list", () -> meaning(activity) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_seacher).getVisibility());
        // Robolectric applies the landscape qualifier, and the controller kept by launch delivers
        // the configuration change to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_seacher_lanscape).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edittext_seacher).getVisibility());
        // In landscape the list takes 42 percent of the screen width, cut to an int: a
        // 1280-pixel-wide screen gives 537.
        assertEquals((int) (width * 0.42), list(activity).getLayoutParams().width);
        assertEquals(R.drawable.bg_lanscape_bottom, backgroundOf(activity.findViewById(R.id.main_layout)));
    }

    @Test
    public void providerQueriesTypesDeletesAndUpdates() throws Exception {
        installDicts();
        // Same table layout but database version 2, whereas the installed dictionaries are version
        // 1.
        writeDict(new File(appDir("dicts"), "v2.dict"), 2, "x");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Provider URIs name the dictionary file, then list or one, then an optional word or id.
        String base = "content://ndt.mobile.dictionary.offline.provider.Dictionaries/dictionaries/envn68k.dict/";
        try (Cursor c = resolver.query(Uri.parse(base + "list/fish"), null, null, null, null)) {
            // list/fish returns rows from fish to the end of EN: indices 12 to 18, seven rows, the
            // word in column 1.
            assertEquals(7, c.getCount());
            c.moveToFirst();
            assertEquals("fish", c.getString(1));
        }
        // ids are assigned in word order from 1, so id 3 is EN[2], book.
        try (Cursor c = resolver.query(Uri.parse(base + "one/3"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("book", c.getString(1));
        }
        // one/ also takes a word; cat is EN[4], so its id is 5, and column 2 holds the meaning as
        // a blob.
        try (Cursor c = resolver.query(Uri.parse(base + "one/cat"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
            assertEquals(meaningOf("cat"), new String(c.getBlob(2)));
        }
        assertEquals("ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist", resolver.getType(Uri.parse(base + "list")));
        assertEquals("ndt.android.cursor.item/ndt.mobile.dictionaries.word", resolver.getType(Uri.parse(base + "one/3")));

        ContentValues values = new ContentValues();
        values.put("word", "books");
        // Each update and delete reports one affected row: id 3 becomes books, and cat and apple
        // (id 1) are removed.
        assertEquals(1, resolver.update(Uri.parse(base + "one/3"), values, null, null));
        assertEquals(1, resolver.delete(Uri.parse(base + "one/cat"), null, null));
        assertEquals(1, resolver.delete(Uri.parse(base + "one/1"), null, null));
        // With apple gone, the full list now begins bird, books, bread.
        try (Cursor c = resolver.query(Uri.parse(base + "list"), new String[]{""}, null, null, null)) {
            c.moveToFirst();
            assertEquals("bird", c.getString(1));
            c.moveToNext();
            assertEquals("books", c.getString(1));
            c.moveToNext();
            assertEquals("bread", c.getString(1));
        }
        // An unknown path segment is refused with IllegalArgumentException, for getType as for
        // update through one/cat.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse(base + "other")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(Uri.parse(base + "one/cat"), values, null, null));
        // A dictionary file of another version is refused.
        assertThrows(android.database.sqlite.SQLiteException.class, () -> resolver.query(
                Uri.parse(base.replace("envn68k", "v2") + "list/x"), null, null, null, null));
    }
}
