/*
 * Shows the word lookup history as a list with a detail pane, saves the selected word into the
 * saved-words store and clears the history on request. onActivityCreated opens the history and
 * saved stores and starts LoadHistoryTask, which reads the history off the UI thread and posts
 * message 1; the handler then binds the list, deletes store entries beyond the first 150 and
 * reports an empty history. Message 14, queued from onCreateView and on configuration change,
 * hides the keyboard and sizes the list for the orientation. A banner ad in the bottom bar follows
 * the fragment's resume, pause and destroy.
 */
package ndt.mobile.dictionary.offline.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ndt.mobile.dictionary.offline.R;
import ndt.mobile.dictionary.offline.common.AppConstants;
import ndt.mobile.dictionary.offline.common.Dimens;
import ndt.mobile.dictionary.offline.dao.WordDao;
import ndt.mobile.dictionary.offline.dao.WordDaoFactory;
import ndt.mobile.dictionary.offline.exception.DictionaryException;
import ndt.mobile.dictionary.offline.model.Word;
import ndt.mobile.dictionary.offline.view.adapter.WordAdapter;

public class HistoryFragment extends Fragment {
    //region Variables
    private WordAdapter adapter;
    /**
     * Shown in onPreExecute and dismissed when the load fails or in onPostExecute; null before the
     * first load.
     */
    private ProgressDialog progressDialog;

    /**
     * Written by the background task and read by the handler after message 1; this same list is
     * handed to the adapter, so the list view shows its entries.
     */
    ArrayList<Word> history = null;
    //endregion

    //region Variables

    private EditText searchEditText = null;
    private LinearLayout detailLayout = null;
    private WebView webView = null;
    /**
     * Set by a list click and read by the save button; while it is null, saving does nothing.
     */
    private Word selectedWord = null;
    private ListView listView;

    /**
     * Store over table tb_history of dict.db, null until onActivityCreated runs with an attached
     * activity.
     */
    private WordDao historyStore = null;

    /**
     * Store over table tb_saved of the same database; the save button writes here.
     */
    private WordDao savedStore = null;

    private Button saveButton = null;

    private LinearLayout mainLayout = null;

    //Banner
    private AdView adView = null;

    /**
     * Hidden in onCreateView; this tab offers no search.
     */
    private EditText landscapeSearchEditText = null;

    //Screen height and width
    private int screenWidth = 0;
    /**
     * Refreshed in onCreateView and by message 14, and read by the item click to size the list
     * when the detail pane opens.
     */
    private int screenHeight = 0;

    //endregion

    //region Custom Handler Class
    private final Handler handler = new Handler(new Handler.Callback() {
        // Runs on the looper of the thread that created the fragment, so the background task can
        // post results here and the views are touched only from that thread.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //History has been loaded
                case 1:
                    // Skipped when the view has not been built or no list was loaded.
                    if (listView != null && history != null) {
                        adapter = new WordAdapter(getActivity(),
                                R.layout.item_word, R.id.textView1, history);

                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);

                        //Just saving 150 words only
                        int max = 150;
                        int length = history.size();
                        if (length > max) {
                            // Deletes from the end backwards: with 153 loaded entries i takes 153,
                            // 152 and 151, removing indices 152, 151 and 150 from the store; the
                            // list shown now still holds them.
                            for (int i = length; i > max; --i) {
                                try {
                                    // A failing delete is logged and the loop goes on with the
                                    // next one.
                                    historyStore.deleteById(history.get(i - 1).getId());
                                } catch (DictionaryException e) {
                                    Log.e(AppConstants.PACKAGE_NAME, e.getMessage(), e);
                                }
                            }
                        }

                        //Check to notify that there is no words
                        if (history.size() == 0) {
                            // An empty history gives a centered toast instead of a silent empty
                            // list.
                            String mess = getString(R.string.msg_not_lookup_yet);
                            showToast(mess);
                        }
                    }
                    break;
                //Set the background for the current orientation
                case 14:
                    //Hide the keyboard
                    Context context = getActivity();
                    // Guards against a detached fragment, when getActivity() is null.
                    if (context != null && searchEditText != null) {
                        IBinder windowToken = searchEditText.getWindowToken();
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
                    }

                    //Set the background resource
                    if (mainLayout != null && context != null) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        screenWidth = metrics.widthPixels;
                        screenHeight = metrics.heightPixels;
                        LinearLayout.LayoutParams layoutParams;
                        // A square screen counts as portrait: the list spans the full width, or
                        // 30% of it while the detail pane is open, e.g. 324 px of a 1080 px wide
                        // screen.
                        if (screenHeight >= screenWidth) {
                            mainLayout.setBackgroundResource(R.drawable.bg_bottom);
                            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (detailLayout.getVisibility() == View.VISIBLE) {
                                layoutParams = new LinearLayout.LayoutParams((int) (0.3 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                            }
                        } else {
                            // In landscape the list always takes 42% of the width, e.g. 806 px of
                            // 1920.
                            mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
                            layoutParams = new LinearLayout.LayoutParams((int) (0.42 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        listView.setLayoutParams(layoutParams);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing in the
            // base class.
            return false;
        }
    });

    //endregion

    //region Events
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Clicks arriving after the fragment was detached are ignored.
            if (getActivity() != null) {
                // Position 0 is the header view added in onCreateView, so the adapter index is one
                // less. The header and footer rows have no word behind them.
                if (position < 1 || position > adapter.getCount()) {
                    return;
                }
                // The chosen word becomes the one the save button acts on.
                selectedWord = adapter.getItem(position - 1);
                detailLayout.setVisibility(View.VISIBLE);
                detailLayout.setBackgroundColor(Color.TRANSPARENT);

                //Resize the list view
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (0.3 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                // Same widths message 14 uses with the pane open: 30% of the width in portrait,
                // 42% in landscape.
                if (screenHeight < screenWidth) {
                    layoutParams = new LinearLayout.LayoutParams((int) (0.42 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                listView.setLayoutParams(layoutParams);

                // The head declares the bundled fonts/font.ttf as a web font and styles the body
                // green, left aligned, at 120% size.
                String htmlStyle = "<html>" +
                        "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style>" +
                        "@font-face {font-family: 'myfont';" +
                        "src: url('file:///android_asset/fonts/font.ttf');" +
                        "}" +
                        "body {font-family: 'myfont';" +
                        "color: #008000;" +
                        "text-align: left;" +
                        "font-size:120%;" +
                        "}" +
                        "</style></head>";
                // The stored content is inserted as raw HTML after the head.
                String text = htmlStyle + selectedWord.getContent() + "</font></body></html>";
                webView.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);


            }
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a picked word the button does nothing.
            if (selectedWord != null) {
                try {
                    // An existing copy is deleted by id before inserting, so saving the same word
                    // twice leaves one entry in the store.
                    if (savedStore.contains(selectedWord)) {
                        savedStore.deleteById(selectedWord.getId());
                    }
                    savedStore.insert(selectedWord);

                    // The toast only follows a successful insert; a failure is only logged.
                    String mess = getString(R.string.msg_saved_word);
                    showToast(mess);
                } catch (DictionaryException e) {
                    Log.e(AppConstants.PACKAGE_NAME, e.getMessage(), e);
                }
            }
        }
    };

    //endregion

    //region Inner Classes
    private class LoadHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread; on success the loaded list replaces history before message
            // 1 is posted, so the handler reads the new list.
            try {
                // getEntries must return an ArrayList for this cast to succeed.
                history = (ArrayList<Word>) historyStore.getEntries();
                handler.sendEmptyMessage(1);
            } catch (DictionaryException e) {
                // On failure no message is sent, so the list stays without an adapter.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d(AppConstants.PACKAGE_NAME, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground returns, whether the load worked or not.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load; the dialog is indeterminate and the user
            // cannot cancel it.
            super.onPreExecute();
            //Show progressDialog until the load is finished
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, false);

        }
    }

    //endregion

    //region Private methods
    private void showAboutDialog() {
        Context context = getActivity();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.author_copy_right));
            builder.setPositiveButton(getString(android.R.string.ok), null);
            builder.show();
        }
    }

    private void showClearAllDialog() {
        Context context = getActivity();
        // The confirmation cannot be dismissed with back, so the user must answer yes or no.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.clear_all_confirm))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The list and detail pane are cleared only when deleteAll reports
                                // true; on false or an exception the screen stays as it was.
                                if (historyStore.deleteAll()) {

                                    //Clear all items in the adapter
                                    adapter.clear();

                                    //Notify
                                    adapter.notifyDataSetChanged();

                                    //Hide the detailLayout
                                    if (detailLayout.getVisibility() == View.VISIBLE) {
                                        detailLayout.setVisibility(View.GONE);
                                    }
                                }
                            } catch (DictionaryException e) {
                                Log.e(AppConstants.PACKAGE_NAME, e.getMessage(), e);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Short centered toast, skipped when the fragment has no activity, e.g. when a handler message
     * arrives after detach.
     */
    private void showToast(String mess) {
        Context context = getActivity();
        if (context != null) {
            Toast toast = Toast.makeText(context, mess, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //endregion

    //region Override methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_list, container, false);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);

        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.layout01);
        linear.setBackgroundColor(Color.TRANSPARENT);


        linear = (LinearLayout) rootView.findViewById(R.id.layout_list);
        linear.setBackgroundColor(Color.TRANSPARENT);

        // The word this button saves comes from the list click.
        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);

        // A header and a footer view from the same layout give a spacer at each end.
        View header = inflater.inflate(R.layout.header, null);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setBackgroundColor(Color.TRANSPARENT);
        // Header and footer are added before the handler sets the adapter, which ListView on older
        // Android versions requires; they shift adapter positions by one, as the item click
        // accounts for.
        listView.addHeaderView(header);
        listView.addFooterView(inflater.inflate(R.layout.header, null));

        searchEditText = (EditText) rootView.findViewById(R.id.edittext_seacher);
        // Both search boxes in the shared layout are hidden on this tab.
        searchEditText.setVisibility(View.GONE);

        landscapeSearchEditText = (EditText) rootView.findViewById(R.id.edittext_seacher_lanscape);
        landscapeSearchEditText.setVisibility(View.GONE);

        IBinder windowToken = searchEditText.getWindowToken();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);

        detailLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);

        webView = (WebView) rootView.findViewById(R.id.webview_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSetting = webView.getSettings();
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setDefaultFontSize(12);

        // Queued, not run now, so background and list sizing happen after onCreateView has
        // returned and the view is in place.
        handler.sendEmptyMessage(14);

        linear = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
        linear.setBackgroundColor(Color.TRANSPARENT);

        // Read here as well so screenWidth and screenHeight hold values before message 14 is
        // handled.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // On screens at least 520 px wide the bottom bar gets a left margin from Dimens.dpToPx
        // with 20.
        if (screenWidth >= 520) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int) Dimens.dpToPx(getActivity(), 20), 0, 0, 0);
            linear.setLayoutParams(layoutParams);
        }

        //region Banner code
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        linear.addView(adView, AppConstants.LAYOUT_PARAMS);

        // Load the adView.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request starts here; the banner is then resumed, paused and destroyed along with the
        // fragment.
        adView.loadAd(adRequest);
        //endregion

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu(true) in onActivityCreated is what makes the host call this.
        inflater.inflate(R.menu.menu_hist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_about) {
            showAboutDialog();
        } else if (id == R.id.menu_clear_all) {
            showClearAllDialog();
        }

        // Returns the base result even after handling about or clear all.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        setHasOptionsMenu(true);
        if (context != null) {
            // Starts empty so the field is non-null until the task replaces it.
            history = new ArrayList<>();

            // Both stores use the same dict.db, one table each.
            historyStore = WordDaoFactory.create(context, "dict.db", "tb_history");
            savedStore = WordDaoFactory.create(context, "dict.db", "tb_saved");

            // A new load runs every time the activity is created for this fragment.
            new LoadHistoryTask().execute();

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles configuration changes itself instead of being
        // recreated; re-applies background and list widths.
        handler.sendEmptyMessage(14);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null if onCreateView never ran.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The banner pauses before the fragment does.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner before the fragment itself is destroyed.
            adView.destroy();
        }
        super.onDestroy();
    }

    //endregion

}
