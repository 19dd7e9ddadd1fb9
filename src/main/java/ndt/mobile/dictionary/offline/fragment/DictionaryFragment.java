/*
 * Runs an offline two-way dictionary screen. A search box queries DictionaryProvider, matching
 * words fill a list, and the chosen entry's HTML content shows in a WebView beside it, with saved
 * and history rows kept in two WordDao tables. At start, onActivityCreated checks for both
 * dictionary files under the app's external dicts folder. If either is missing, DownloadTask finds
 * or fetches a zip and UnzipTask extracts it, then posts message 6 to start LoadWordsTask.
 * Background work reaches the views through integer messages to mHandler. Those handlers and the
 * list clicks share mCurrentWord, listData, currentDict and the screen size.
 */
package ndt.mobile.dictionary.offline.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import ndt.mobile.dictionary.offline.R;
import ndt.mobile.dictionary.offline.common.AppConstants;
import ndt.mobile.dictionary.offline.common.AppLogger;
import ndt.mobile.dictionary.offline.common.Dimens;
import ndt.mobile.dictionary.offline.common.Prefs;
import ndt.mobile.dictionary.offline.dao.WordDao;
import ndt.mobile.dictionary.offline.dao.WordDaoFactory;
import ndt.mobile.dictionary.offline.exception.DictionaryException;
import ndt.mobile.dictionary.offline.model.Word;
import ndt.mobile.dictionary.offline.provider.DictionaryProvider;
import ndt.mobile.dictionary.offline.view.TuDienActivity;
import ndt.mobile.dictionary.offline.view.adapter.WordAdapter;

public class DictionaryFragment extends Fragment {

    /**
     * Word rows from the last LoadWordsTask query; null when the provider returned no cursor,
     * which makes the handler and LoadWordsTask skip building the adapter.
     */
    ArrayList<Word> listData = null;
    private ListView listView;
    private EditText edtSearch = null;
    private LinearLayout layoutContent = null;
    private WebView mWebViewContent = null;
    /**
     * Lowercased, trimmed text of whichever search box last changed; onOptionsItemSelected resets
     * it to empty when the dictionary switches.
     */
    private String mCurrentWordSearch = "";
    private LinearLayout mainLayout = null;
    /**
     * Entry shown or about to be shown; set by list clicks, by the first search hit and by message
     * 5, then read by ShowWordTask and the save button.
     */
    private Word mCurrentWord = null;
    private WordDao mSavedWordStorage = null;
    private WordDao mHistoryWordStorage = null;
    private Button btnSave = null;
    private AdView adView = null;
    /**
     * File name of the active dictionary; it goes into every provider URI and is kept in
     * preferences under dict_key, so the choice survives restarts.
     */
    private String currentDict;
    private EditText edtSearchLandScape = null;
    /**
     * Pixel sizes read from the display metrics in onCreateView and on message 14; layout code
     * compares them to tell portrait (height at least width) from landscape.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Version code passed to the expansion helpers when building the expected main expansion file
     * name.
     */
    private int versionExpansionFile=9;
    /**
     * Expected byte length: checkExpansionFile requires the expansion file to have it, and
     * DownloadTask reuses a cached zip in the tmp folder only when its length equals it exactly.
     */
    private long sizeExpansionFile=6520289L;
    /**
     * Adapter of Word objects while the list shows loaded words; updateSearch puts a cursor
     * adapter on the list without clearing this field.
     */
    private WordAdapter mWordAdapter;
    /**
     * Source passed to DownloadTask; replaced in onActivityCreated by the expansion file path when that file is
     * present with the expected size.
     */
    private String storageDir =AppConstants.BUILD_INFO;

    /**
     * Callback runs on the thread that created the fragment, so background tasks send codes here
     * to touch views. 2 and 4 show error dialogs, 5 shows the first listed word, 6 and 7 start
     * LoadWordsTask, and 14 lays out for the orientation. 1 and 14121 rebuild or refill the
     * adapter from listData, and 3 reruns the current search.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {


        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // Sent by DownloadTask on an exception and by UnzipTask when extraction fails; the
                // dialog's OK button asks the activity to refresh its tabs.
                case 2: // error occurred
                    showMessageDialog(getString(R.string.msg_error_occurred));
                    break;
                case 1: // word list loaded
                    if (listView != null && listData != null) {
                        mWordAdapter = new WordAdapter(getActivity(), R.layout.item_word,
                                R.id.textView1, listData);

                        listView.setAdapter(mWordAdapter);
                        listView.setOnItemClickListener(itemClickListener);
                        // Dropping any pending 5 first means several quick reloads show the first
                        // word once, 20 ms after the newest adapter is set.
                        mHandler.removeMessages(5);
                        mHandler.sendEmptyMessageDelayed(5, 20);
                    }
                    break;
                case 3: // search text changed
                    AppLogger.debug(AppConstants.PACKAGE_NAME, "textOnTextChange: " + mCurrentWordSearch);
                    updateSearch(mCurrentWordSearch);
                    break;

                case 4: // network unavailable
                    showMessageDialog(getString(R.string.msg_network_unavailable));
                    break;

                case 5: // show the first word of the list
                    if (mWordAdapter != null && mWordAdapter.getCount() > 0) {
                        mCurrentWord = mWordAdapter.getItem(0);
                        // false keeps this automatic display out of the history table; only user
                        // clicks pass true.
                        new ShowWordTask().execute(false);
                    }
                    break;
                case 14121: // refill the adapter with the current word list
                    if (listData != null) {
                        mWordAdapter.clear();
                        for (Word w : listData) {
                            mWordAdapter.add(w);
                        }
                        mWordAdapter.notifyDataSetChanged();

                        // Posted so the scroll to the top runs after the list has laid out the
                        // refilled rows.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(0);
                            }
                        });
                    }
                    break;
                // Sent by UnzipTask after both dictionary files were written.
                case 6: // dictionaries extracted, load the word list
                    new LoadWordsTask().execute();
                    break;
                // Sent by onOptionsItemSelected after the dictionary switch.
                case 7: // dictionary switched, load the word list
                    new LoadWordsTask().execute();
                    break;
                case 14: // orientation changed
                    Context context = getActivity();
                    if (context != null && edtSearch != null) {
                        // The keyboard is hidden first, since the search box it belongs to may be
                        // hidden below.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                    }

                    if (mainLayout != null && context != null) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        screenWidth = metrics.widthPixels;
                        screenHeight = metrics.heightPixels;
                        LayoutParams layoutParams = null;

                        // Height at least width counts as portrait. Example: a 1080 by 1920 screen
                        // gives a search box 864 px wide and a full-width list, or a 324 px (30%)
                        // list while the content pane is visible. A 1920 by 1080 screen gives the
                        // landscape box and the list 806 px (42%) each.
                        if (screenHeight >= screenWidth) {
                            mainLayout.setBackgroundResource(R.drawable.bg_bottom);
                            // Only one of the two search boxes is visible at a time; both share
                            // textWatcher, so whichever one the user types into drives the search.
                            edtSearchLandScape.setVisibility(View.GONE);
                            edtSearch.setVisibility(View.VISIBLE);


                            LinearLayout.LayoutParams edtParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.8), (int) (Dimens.dpToPx(context, 25)));
                            edtParams.setMargins((int) (Dimens.dpToPx(context, 35)), (int) (Dimens.dpToPx(context, 5)), 0, (int) (Dimens.dpToPx(context, 10))); // left, top, right, bottom
                            edtSearch.setLayoutParams(edtParams);

                            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                            if (layoutContent.getVisibility() == View.VISIBLE) {
                                layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.30), LayoutParams.WRAP_CONTENT);
                            }


                        } else {
                            mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
                            edtSearchLandScape.setVisibility(View.VISIBLE);
                            edtSearch.setVisibility(View.GONE);


                            LinearLayout.LayoutParams edtParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), (int) (Dimens.dpToPx(context, 25)));
                            edtParams.setMargins(0, (int) (Dimens.dpToPx(context, 5)), (int) (Dimens.dpToPx(context, 10)), (int) (Dimens.dpToPx(context, 10))); // left, top, right, bottom
                            edtSearchLandScape.setLayoutParams(edtParams);

                            layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LayoutParams.WRAP_CONTENT);
                        }
                        listView.setLayoutParams(layoutParams);
                    }
                    break;
                default:
                    break;
            }

            // false lets the Handler go on to its own handleMessage, which does nothing for a
            // Handler built from a callback.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the views and starts the banner ad. The orientation layout
        // comes from message 14, which the handler processes only after this method has returned
        // and every view field is set.
        View root = inflater.inflate(R.layout.fragment_location_list, container, false);



        mainLayout = (LinearLayout) root.findViewById(R.id.main_layout);
        LinearLayout searchLayout = (LinearLayout) root.findViewById(R.id.layout01);
        searchLayout.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000

        LinearLayout container_result_group = (LinearLayout) root.findViewById(R.id.layout_list);
        container_result_group.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000


        btnSave = (Button) root.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(saveClickListener);
        // A header and a footer view of their own pad the list at both ends, and these rows shift
        // adapter positions by one.
        View footerView = inflater.inflate(R.layout.header, null);
        listView = (ListView) root.findViewById(R.id.list_view);
        listView.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000
        // Header and footer are two separate inflations, since one view cannot be added to the
        // list twice.
        listView.addHeaderView(inflater.inflate(R.layout.header, null));
        listView.addFooterView(footerView);
        edtSearch = (EditText) root.findViewById(R.id.edittext_seacher);
        edtSearch.addTextChangedListener(textWatcher);
        // Both boxes start hidden; message 14 shows the one that fits the orientation.
        edtSearch.setVisibility(View.GONE);

        edtSearchLandScape = (EditText) root.findViewById(R.id.edittext_seacher_lanscape);
        edtSearchLandScape.addTextChangedListener(textWatcher);
        edtSearchLandScape.setVisibility(View.GONE);
        layoutContent = (LinearLayout) root.findViewById(R.id.layout_content);

        mWebViewContent = (WebView) root.findViewById(R.id.webview_content);
        mWebViewContent.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mWebViewContent.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Base size for the content page, whose body text is styled at 120% of it.
        webSettings.setDefaultFontSize(12);
        mHandler.sendEmptyMessage(14);

        LinearLayout adLayout = (LinearLayout) root.findViewById(R.id.linearLayout2);
        adLayout.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000
        final Context context = getActivity();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Width here is raw pixels, not dp; on screens 520 px or wider the ad strip gets a 20 dp
        // left margin.
        if (screenWidth >= 520) {
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            adParams.setMargins((int) (Dimens.dpToPx(getActivity(), 20)), 0, 0, 0); // left, top, right, bottom
            adLayout.setLayoutParams(adParams);
        }


        // The banner is built in code and added to the ad strip; onResume, onPause and onDestroy
        // pass the fragment lifecycle on to it.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adLayout.addView(adView, AppConstants.LAYOUT_PARAMS);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        return root;
    }

    /**
     * Writes under dict_key, the same key getSavedDictName reads back.
     */
    private void saveDictName(String dictName) {
        Prefs.putString(getActivity(), "dict_key", dictName);
    }

    private String getSavedDictName() {
        return Prefs.getString(getActivity(), "dict_key");
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this storage request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10001;
    private boolean hasStoragePermission(){
        // Needed only from API 23 on; onActivityCreated skips this check on older releases, where the permission
        // comes with the install.
        int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    private void requestStoragePermission(){
        // If the user denied before, a toast explains the need first; either way the same request
        // goes out and the answer arrives in onRequestPermissionsResult.
        if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String text = "Write External Storage permission allows us to do store dictionary data. Please allow this permission in App Settings.";
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST);

        } else {
// No explanation needed, we can request the permission.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; any other code does nothing here.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.error("value", "Permission Granted, Now you can use local drive .");
                    // Same start-up download that onActivityCreated would have run if the permission had already
                    // been granted.
                    new DownloadTask().execute(storageDir, "envn3.zip");
                } else {
                    AppLogger.error("value", "Permission Denied, You cannot use local drive .");
                    // After "don't ask again" the system denies at once, so asking again would loop.
                    if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestStoragePermission();
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads mCurrentWord's content off the main thread, then on the main thread shows the content
     * pane, narrows the list beside it and renders the entry. The single Boolean parameter says
     * whether to record the word in history; doInBackground stores it in a field for
     * onPostExecute.
     */
    private class ShowWordTask extends AsyncTask<Boolean, Void, String> {
        private boolean addToHistory = false;


        @Override
        protected String doInBackground(Boolean... params) {

            addToHistory = params[0];
            AppLogger.debug(AppConstants.PACKAGE_NAME, "start");
            String content = null;

            if (mCurrentWord != null) {
                try {
                    // Any exception from getContent ends the task with null, which onPostExecute
                    // treats as nothing to show.
                    content = mCurrentWord.getContent();

                    AppLogger.debug(AppConstants.PACKAGE_NAME, "content: " + content);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(),
                            e);
                    return null;
                }

            }
            AppLogger.debug(AppConstants.PACKAGE_NAME, "end");
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                AppLogger.info(AppConstants.PACKAGE_NAME, "content: " + result);
                layoutContent.setVisibility(View.VISIBLE);
                layoutContent.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000


                // List width beside the content: 30% of the screen in portrait, 42% in landscape,
                // the same fractions message 14 uses.
                LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.30), LayoutParams.WRAP_CONTENT);

                if (screenHeight < screenWidth) {
                    layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LayoutParams.WRAP_CONTENT);

                }


                listView.setLayoutParams(layoutParams);


                String contentResutl = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style>@font-face {font-family: 'myfont';src: url('file:///android_asset/fonts/font.ttf');}body {font-family: 'myfont';color: #008000;text-align: left;font-size:120%;}</style></head>" + result
                        + "</font></body></html>";
                mWebViewContent.loadDataWithBaseURL("file:///android_asset/",
                        contentResutl, "text/html", "utf-8", null);

                try {
                    if (addToHistory) {
                        // Deleting any row with the same id before inserting keeps one history row
                        // per word, written again on each view.
                        if (mHistoryWordStorage.contains(mCurrentWord)) {
                            mHistoryWordStorage.deleteById(mCurrentWord
                                    .getId());
                        }
                        mHistoryWordStorage.insert(mCurrentWord);
                    }
                } catch (DictionaryException e) {
                    AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(),
                            e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Takes a source and a file name. A source not starting with http is treated as a zip already
     * on disk and passed straight through. Otherwise a cached zip of the expected size in the
     * app's tmp folder is reused, or the file is downloaded there behind a progress dialog. On
     * success, UnzipTask gets the zip path and the dicts folder; failures post message 2 or 4
     * instead.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * 0 while the copy loop may run; set to 1 once the download has ended.
         */
        private int state = 0;
        private ProgressDialog pd;
        private String fileName = "";
        private String localPath;
        private InputStream input;
        private HttpURLConnection connection = null;
        /**
         * Server content length and bytes written so far, held as doubles so the percentage math
         * keeps fractions.
         */
        private double total = 0;
        private double progressBytes = 0;
        private String dictDir;

        public DownloadTask() {
            state = 0;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(String.format(
                    getActivity().getString(R.string.downloading), ""));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Both folders sit under Android/data/<package> on external storage; the dicts
                // path must match the one onActivityCreated checks.
                String tmpDir = Environment
                        .getExternalStorageDirectory().toString()
                        + File.separator
                        + String.format("Android/data/%s/tmp", getActivity()
                        .getPackageName()) + File.separator;

                File dir = new File(tmpDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                dictDir = Environment.getExternalStorageDirectory()
                        .toString()
                        + File.separator
                        + String.format("Android/data/%s/dicts", getActivity()
                        .getPackageName()) + File.separator;
                localPath =tmpDir;
                dir = new File(dictDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A local source, such as the expansion file path, skips the cache check and the
                // network; fileName stays empty, and UnzipTask does not read that argument.
                if (!params[0].startsWith("http")) {
                    localPath = params[0];
                    return true;
                }
                fileName = params[1];

                File file = new File(tmpDir + fileName);
                // A leftover zip counts as complete only if its length is exactly
                // sizeExpansionFile; any other length is downloaded again over it.
                if(file.exists()&&file.length()==sizeExpansionFile) {
                    localPath=file.getAbsolutePath();
                    return true;
                }else {

                    if (!isNetworkAvailable()) {
                        mHandler.sendEmptyMessage(4);
                        return false;
                    }
                    URL url = new URL(params[0]);

                    connection = (HttpURLConnection) url.openConnection();
                    // Eight seconds to connect; no read timeout is set here.
                    connection.setConnectTimeout(8000);
                    total = connection.getContentLength();

                    connection.connect();
                    // The dialog counts in KB: a 2,048,000-byte file gives a maximum of 2000.
                    pd.setMax((int) (total / 1024.0));
                    input = connection.getInputStream();

                    FileOutputStream output = new FileOutputStream(tmpDir
                            + fileName);
                    int count = 0;
                    byte buffer[] = null;
                    while (state == 0) {
                        // The last read is sized to the bytes left so the loop never reads past
                        // the advertised length; with no bytes left, or no length sent, a full
                        // buffer is read until the stream ends.
                        if ((total - progressBytes) > 1024 || (total - progressBytes) <= 0) {
                            buffer = new byte[1024];
                        } else {
                            buffer = new byte[(int) (total - progressBytes)];
                        }
                        count = input.read(buffer);
                        if (count != -1) {
                            output.write(buffer, 0, count);
                            progressBytes += count;
                            // Reports whole percent; onProgressUpdate turns it back into KB for
                            // the bar.
                            publishProgress((int) ((progressBytes / total) * 100));
                            output.flush();
                        } else {
                            publishProgress(100);
                            break;
                        }
                    }

                    if (state == 0) {
                        state = 1;
                    }
                    input.close();
                    connection.disconnect();
                    output.close();

                    // file is the tmp path written above, so the cached and downloaded branches
                    // return the same zip location.
                    localPath=file.getAbsolutePath();
                    return true;
                }

            } catch (Exception e) {
                AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(), e);
                mHandler.sendEmptyMessage(2);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed on both outcomes; on failure doInBackground has already posted the error
            // message.
            pd.dismiss();
            if (result) {
                new UnzipTask().execute(fileName, localPath, dictDir);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Example: 2,048,000 bytes reads 2000Kb (2.0Mb); at 50% the bar gets 50 × 2,048,000 /
            // 102,400 = 1000, on the same KB scale as setMax. At 100% the text switches to the
            // initializing message while the archive moves on to unzipping.
            String textSize = String
                    .format("%sKb (%.1fMb)",
                            (int) (total / 1024.0),
                            total / 1048576.0);
            pd.setMessage(String.format(
                    getActivity().getString(R.string.downloading), textSize));
            pd.setProgress((int) ((values[0] * total) / 102400.0));
            if (values[0] == 100) {
                pd.setMessage(getActivity().getString(R.string.initializing));
            }
        }
    }

    /**
     * Extracts the two dictionary files from the zip at params[1] into the folder params[2] behind
     * a non-cancelable spinner, then posts 6 to load words or 2 to show an error.
     */
    private class UnzipTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog pd;
        private boolean extracted = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(getActivity(),
                    null, getString(R.string.initializing), true, false);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                ZipResourceFile zipResourceFile = new ZipResourceFile(
                        params[1]);
                // Both entry names must match the files onActivityCreated looks for, or every launch downloads
                // again.
                extractZipEntry(zipResourceFile, params[2], "envn68k.dict");
                extractZipEntry(zipResourceFile, params[2], "vnen.dict");
                extracted = true;
            } catch (IOException e) {
                AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(),
                        e);
                // A half-written file would pass the check in onActivityCreated on every later launch.
                new File(params[2], "envn68k.dict").delete();
                new File(params[2], "vnen.dict").delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mHandler.sendEmptyMessage(extracted ? 6 : 2);
            if (pd != null) {
                pd.dismiss();
            }
        }

        /**
         * Copies one named entry to destRoot/name, making parent folders first. Both streams are
         * closed even when the copy throws, and the IOException then reaches doInBackground.
         */
        private void extractZipEntry(ZipResourceFile zipResourceFile,
                                     String destRoot, String name) throws IOException {
            BufferedOutputStream o = null;
            InputStream is = null;
            is = zipResourceFile.getInputStream(name);
            File outFile = new File(destRoot, name);
            if (!outFile.getParentFile().exists()) {
                ensureDirectory(outFile.getParentFile());
            }

            o = new BufferedOutputStream(new FileOutputStream(outFile));
            try {
                IOUtils.copy(is, o);
            } finally {
                o.close();
                is.close();
            }
        }

        /**
         * Makes dir and any missing parents, throwing RuntimeException when mkdirs reports
         * failure.
         */
        private void ensureDirectory(File dir) {
            // if the directory doesn't exist, create it
            if (!dir.exists()) {
                // if we cannot mkdir this directory, we fail
                if (!dir.mkdirs()) {
                    throw new RuntimeException("Can not create dir " + dir);
                }
            }
        }
    }

    /**
     * Runs a list query on the provider for the current dictionary, passing the search text and
     * the row limit in the projection argument. Each row is read as id, word and content blob,
     * with the blob decoded in the platform default charset. Returns null when the provider gives
     * no cursor and an empty list when no rows match; LoadWordsTask calls it with "" and 15.
     */
    private ArrayList<Word> queryWords(String query, int limit) {
        ArrayList<Word> words = new ArrayList<>();
        Cursor c = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(currentDict, query),
                new String[]{query, Integer.toString(limit)}, null, null,
                null);
        if (c == null)
            return null;

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int wordId = c.getInt(0);
                String word = c.getString(1);
                String content = new String(c.getBlob(2));

                Word o = new Word(wordId, word, content);
                words.add(o);
                c.moveToNext();
            }
        }
        c.close();
        c.deactivate();

        return words;
    }

    /**
     * Loads up to 15 words for an empty query behind a spinner and installs them in a fresh
     * WordAdapter. doInBackground stores the list in listData itself and onPostExecute reads that
     * field, so a null query result leaves the list and adapter as they were.
     */
    private class LoadWordsTask extends AsyncTask<Void, Void, ArrayList<Word>> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = ProgressDialog.show(getActivity(),
                    null, getString(R.string.loading), true, false);

        }

        @Override
        protected void onPostExecute(ArrayList<Word> result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (listView != null && listData != null) {
                mWordAdapter = new WordAdapter(getActivity(), R.layout.item_word,
                        R.id.textView1, listData);
                listView.setAdapter(mWordAdapter);
                listView.setOnItemClickListener(itemClickListener);
                mHandler.removeMessages(5);
                // Even a 0 ms delay defers showing the first word until the adapter has been set.
                mHandler.sendEmptyMessageDelayed(5,
                        0);
            }
        }

        @Override
        protected ArrayList<Word> doInBackground(Void... params) {

            listData = queryWords("", 15);
            return listData;
        }

    }

    /**
     * Used while the list has a cursor adapter: getItemAtPosition returns the cursor moved to that
     * row, so columns 0 to 2 are id, word and content as in queryWords. Header and footer rows
     * carry no data and give null, which returns early; the chosen word then goes through
     * ShowWordTask.
     */
    private void showWordAt(int position, boolean addToHistory) {
        Cursor c = (Cursor) listView.getItemAtPosition(position);
        if (c == null)
            return;
        int wordId = c.getInt(0);
        String word = c.getString(1);
        String content = new String(c.getBlob(2));
        AppLogger.info("test", "wordId: " + wordId);
        AppLogger.info("test", "word: " + word);
        AppLogger.info("test", "content: " + content);

        mCurrentWord = new Word(wordId, word, content);
        new ShowWordTask().execute(addToHistory);

    }

    /**
     * Used with WordAdapter. Position 0 is the header and count + 1 the footer: with 15 words,
     * positions 1 to 15 map to items 0 to 14, and 16 is ignored. Clicked words go into history.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            if (getActivity() != null) {
                AppLogger.info(AppConstants.PACKAGE_NAME, "position: " + position);
                // the header and footer rows have no word behind them
                if (position < 1 || position > mWordAdapter.getCount()) {
                    return;
                }
                mCurrentWord = mWordAdapter.getItem(position-1) ;
                new ShowWordTask().execute(true);
            }
        }
    };

    /**
     * Shared by both search boxes; every text change is lowercased with the default locale,
     * trimmed, stored in mCurrentWordSearch and passed to updateSearch.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mCurrentWordSearch = s.toString().toLowerCase(Locale.getDefault())
                    .trim();
            updateSearch(mCurrentWordSearch);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Posts to mHandler, so the provider query and the adapter swap run on the main thread after
     * the current callback returns, and currentDict is read then, not when posting. Results go
     * into a new SimpleCursorAdapter showing the word column, with clicks handled by showWordAt.
     * The first hit is rendered at once without entering history.
     */
    private void updateSearch(final String queryText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(
                            DictionaryProvider.buildListUri(currentDict,
                                    queryText),
                            new String[]{queryText, Integer.toString(15)},
                            null, null, null);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(),
                            e);
                }
                // Skips when views or listData are not set, as before onActivityCreated or after a
                // load that returned no cursor.
                if (listView == null || listData == null)
                    return;

                if (cursor == null) {
                    return;
                }

                String[] columns = {"word"};
                int[] resourceIds = {R.id.textView1};
                Context ctxt = getActivity();

                // CursorAdapter needs the cursor to carry an _id column; the flag makes the
                // adapter refresh when the cursor reports a content change.
                SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(ctxt,
                        R.layout.item_word, cursor, columns, resourceIds,
                        CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

                listView.setAdapter(cursorAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        showWordAt(position, true);
                    }

                });

                // Only the first row is rendered; with no rows the content pane keeps what it
                // showed.
                if (cursor.moveToFirst()) {
                    int wordId = cursor.getInt(0);
                    String word = cursor.getString(1);
                    byte[] b = cursor.getBlob(2);
                    String content = new String(b);

                    AppLogger.info("test", "wordId: " + wordId);
                    AppLogger.info("test", "word: " + word);
                    AppLogger.info("test", "content: " + content);

                    mCurrentWord = new Word(wordId, word, content);

                    layoutContent.setVisibility(View.VISIBLE);
                    layoutContent.setBackgroundColor(Color.TRANSPARENT); // or 0x00000000
                    LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.3), LayoutParams.WRAP_CONTENT);

                    if (screenHeight < screenWidth) {
                        layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LayoutParams.WRAP_CONTENT);

                    }
                    listView.setLayoutParams(layoutParams);

                    String contentResutl = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style>@font-face {font-family: 'myfont';src: url('file:///android_asset/fonts/font.ttf');}body {font-family: 'myfont';color: #008000;text-align: left;font-size:120%;}</style></head>" + content
                            + "</font></body></html>";
                    mWebViewContent.loadDataWithBaseURL(
                            "file:///android_asset/", contentResutl,
                            "text/html", "utf-8", null);
                }
            }
        });
    }

    /**
     * Stores the current word in the saved table, deleting a row with the same id first so each
     * word is kept once; the toast appears only when the insert does not throw.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentWord != null) {
                try {
                    if (mSavedWordStorage.contains(mCurrentWord)) {
                        mSavedWordStorage.deleteById(mCurrentWord.getId());
                    }
                    mSavedWordStorage.insert(mCurrentWord);
                    showToast(getString(R.string.msg_saved_word));
                } catch (DictionaryException e) {
                    AppLogger.errorWithThrowable(AppConstants.PACKAGE_NAME, e.getMessage(),
                            e);
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
// detect orientation change
        mHandler.sendEmptyMessage(14);
    }

    @Override
    public void onResume() {
        // The ad resumes after the fragment's own resume and, below, pauses and is destroyed
        // before the fragment's callbacks.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Centred short toast; does nothing once the fragment has no activity.
     */
    private void showToast(String content) {
        Context context = getActivity();
        if (context != null) {
            Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Chooses the dictionary, opens the saved and history tables in dict.db and picks the start-up
     * path. With both dictionary files present it loads words; otherwise DownloadTask runs, after
     * a storage permission request on API 23 and above. The download source is the expansion file
     * when checkExpansionFile finds it, else the default held in storageDir.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        setHasOptionsMenu(true);
        if (context == null) {
            return;
        }

        currentDict = getSavedDictName();
        // First run or cleared preferences: default to envn68k.dict and store it, so
        // onCreateOptionsMenu finds a name.
        if (currentDict == null || currentDict.equals("")) {
            currentDict = "envn68k.dict";
            saveDictName(currentDict);
        }


        // Starts as an empty list so searches can run before the first load finishes.
        listData = new ArrayList<Word>();
        mSavedWordStorage = WordDaoFactory.create(context, "dict.db", "tb_saved");
        mHistoryWordStorage = WordDaoFactory.create(context, "dict.db",
                "tb_history");

        if (checkExpansionFile()) {
            storageDir =new File(Helpers.generateSaveFileName(getActivity(),Helpers.getExpansionAPKFileName(getActivity(),true,versionExpansionFile))).toString() ;
        }
        // Must equal the dicts path DownloadTask builds, since the files extracted there are the
        // ones checked here.
        String dictDir = Environment.getExternalStorageDirectory()
                .toString()
                + File.separator
                + String.format("Android/data/%s/dicts", getActivity()
                .getPackageName()) + File.separator;
        AppLogger.debug(AppConstants.PACKAGE_NAME, "pathDb: " +dictDir );
        File dbEnVnFile = new File(dictDir + "envn68k.dict");
        File dbVnEnFile = new File(dictDir + "vnen.dict");
        if (dbEnVnFile.exists() && dbVnEnFile.exists()) {
            new LoadWordsTask().execute();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(hasStoragePermission()) {
                    new DownloadTask().execute(storageDir ,"envn3.zip");

                }else {

                    requestStoragePermission();
                }
            } else {
                new DownloadTask().execute(storageDir ,"envn3.zip");
            }

        }

    }

    private boolean checkExpansionFile(){
        // True only when the main expansion file for versionExpansionFile exists with exactly
        // sizeExpansionFile bytes.
        String expansionFileNeed=Helpers.getExpansionAPKFileName(getActivity(),true,versionExpansionFile);

        if (!Helpers.doesFileExist(getActivity(),expansionFileNeed, sizeExpansionFile,false)){
            return false;
        }else {
            return true;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; null network info means offline.
        boolean isConnect = networkInfo != null && networkInfo.isConnectedOrConnecting();
        AppLogger.info(AppConstants.PACKAGE_NAME, "netInfo: " + isConnect);
        return isConnect;
    }

    /**
     * Queries the current search text in the active dictionary and refills mWordAdapter in place
     * with up to 15 rows. An empty result leaves the adapter's items untouched, because clear runs
     * only when a first row exists.
     */
    private void reloadWords() {

        String queryText = mCurrentWordSearch;
        Cursor cursor = getActivity().getContentResolver().query(
                DictionaryProvider.buildListUri(currentDict,
                        queryText),
                new String[]{queryText, Integer.toString(15)},
                null, null, null);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            mWordAdapter.clear();
            while (!cursor.isAfterLast()) {

                int wordId = cursor.getInt(0);
                String word = cursor.getString(1);
                String content = new String(cursor.getBlob(2));

                Word w = new Word(wordId, word, content);
                mWordAdapter.add(w);

                cursor.moveToNext();
            }
        }
        cursor.close();
        cursor.deactivate();
    }

    /**
     * Wraps reloadWords in a Runnable that can be posted to a Handler.
     */
    Runnable mRefreshListTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info(AppConstants.PACKAGE_NAME, "update word list now");
            AppLogger.debug(AppConstants.PACKAGE_NAME, "textOnTextChange: " + mCurrentWordSearch);
            reloadWords();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dict, menu);
        // The item shows the direction it switches to: with vnen.dict active it gets menu_en_vn
        // and ic_en, and any other name gets menu_vn_en and ic_vn.
        MenuItem item = menu.findItem(R.id.menu_change_dict);
        // Relies on onActivityCreated having saved a name; a null here would throw.
        currentDict = getSavedDictName();
        if (currentDict.equals("vnen.dict")) {
            item.setTitle(R.string.menu_en_vn);
            item.setIcon(R.drawable.ic_en);

        } else {
            item.setTitle(R.string.menu_vn_en);

            item.setIcon(R.drawable.ic_vn);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_about) {
            showAboutDialog();
        } else if (itemId == R.id.menu_change_dict) {
            edtSearchLandScape.setText("");
            // Hiding the content pane lets the list return to full width, or 42% in landscape.
            layoutContent.setVisibility(View.GONE);
            LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (screenHeight < screenWidth) {
                layoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.42), LayoutParams.WRAP_CONTENT);
            }
            listView.setLayoutParams(layoutParams);


            // The item's current title, not currentDict, decides the new direction; a title
            // matching neither string leaves currentDict as it was, though it is still saved and
            // reloaded.
            if (item.getTitle().equals(
                    getString(R.string.menu_vn_en))) {
                currentDict = "vnen.dict";
                item.setTitle(R.string.menu_en_vn);
                item.setIcon(R.drawable.ic_en);
            } else if (item.getTitle().equals(
                    getString(R.string.menu_en_vn))) {
                currentDict = "envn68k.dict";
                item.setTitle(R.string.menu_vn_en);
                item.setIcon(R.drawable.ic_vn);

            }

            saveDictName(currentDict);

            mCurrentWordSearch = "";
            // Any search these setText calls trigger through textWatcher reads currentDict when it
            // runs, which is after the switch above.
            edtSearch.setText("");

            // The 150 ms delay lets those posted searches run first, so the WordAdapter from the
            // reload is what the list ends with.
            mHandler.sendEmptyMessageDelayed(7, 150);
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAboutDialog() {
        Context context = getActivity();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.author_copy_right));
            builder.setPositiveButton(
                            getString(android.R.string.ok), null);
            builder.setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/html/privacy.html"));
                    startActivity(browserIntent);
                }
            });
            builder.show();
        }
    }
    /**
     * Non-cancelable, so only OK closes it; OK casts the host to TuDienActivity and calls
     * refreshTabs, so this dialog needs that activity as host.
     */
    private void showMessageDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TuDienActivity) getActivity()).refreshTabs();
                    }
                }).show();
    }
}
