/*
 * Shows the words the user has saved, read from a WordDao on a background task, in a list whose
 * tapped entry is rendered as HTML in a WebView beside it. Single words are deleted by long press
 * and all words from the options menu, each after a confirmation dialog. A Handler connects the
 * pieces: message 1 binds the loaded list to a new adapter, and message 14 hides the keyboard and
 * resizes the list for the current orientation. onCreateView must build the views before
 * onActivityCreated opens the store and starts loading. A banner ad in the bottom container
 * follows the fragment's resume, pause and destroy calls.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class SavedWordsFragment extends Fragment {
	/**
	 * Shared between the background task, which replaces it with the store's entries, and the
	 * handler, which wraps it in an adapter; it starts as an empty list in onActivityCreated.
	 */
	ArrayList<Word> savedWords = null;
	private WordAdapter adapter;
	private EditText searchBox = null;
	private LinearLayout contentLayout = null;
	private WebView detailView = null;
	private ListView wordList;
	private LinearLayout mainLayout = null;
	private Word selectedWord = null;
	private WordDao wordStore = null;
	private Button saveButton = null;
	private AdView adView = null;
	private EditText landscapeSearchBox = null;

	/**
	 * Display size in pixels, refreshed by onCreateView and message 14; the item click handler
	 * reuses these cached values to size the list.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	private ProgressDialog loadingDialog;

	/**
	 * The handler uses the looper of the thread that constructs the fragment, so messages posted
	 * from doInBackground are handled there, where views may be changed.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			// Example: on a 1280x720 display, landscape gives the list 537 px; in portrait at 720
			// px wide the list fills the width, or gets 216 px once a word's detail is showing.
			case 14:
				Context context = getActivity();
				if (context != null && searchBox != null) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
				if (mainLayout != null && context != null) {
					// get the screen size and set the width of the word list
					// from the orientation
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					screenWidth = metrics.widthPixels;
					screenHeight = metrics.heightPixels;
					LayoutParams params;
					if (screenHeight < screenWidth) { // Lanscape
						mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
						params = new LayoutParams((int) (screenWidth * 0.42), LayoutParams.WRAP_CONTENT);
					} else {
						mainLayout.setBackgroundResource(R.drawable.bg_bottom);
						params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// A visible content pane means a word is selected, so the list is narrowed
						// to leave room for the detail view.
						if (contentLayout.getVisibility() == View.VISIBLE) { // Portrait
							params = new LayoutParams((int) (screenWidth * 0.3), LayoutParams.WRAP_CONTENT);
						}

					}
					wordList.setLayoutParams(params);
				}
				break;
			// Sent after loading succeeds; a new adapter is built each time, and an empty result
			// gets a toast instead of a blank list.
			case 1:
				if (wordList != null && savedWords != null) {
					adapter = new WordAdapter(getActivity(), R.layout.item_word,
							R.id.textView1, savedWords);
					wordList.setAdapter(adapter);

					wordList.setOnItemClickListener(itemClickListener);
					wordList.setOnItemLongClickListener(itemLongClickListener);

					if (savedWords.size() == 0) {
						showToast(getString(R.string.msg_not_save_word_yet));
					}
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage also run after this callback.
			return false;
		}
	});

	/**
	 * Loads every saved word off the UI thread while a non-cancelable progress dialog is shown.
	 */
	private class LoadWordsTask extends AsyncTask<Void, Void, Void> {

		@Override
	    protected void onPreExecute (){
	        	super.onPreExecute();
	        	loadingDialog = ProgressDialog.show(getActivity(),  null, getString(R.string.loading), true,false);
	    
	    }

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// The cast requires the store to return an ArrayList; any other List type throws
				// ClassCastException here.
				savedWords = (ArrayList<Word>) wordStore.getEntries();
				// The views are not touched here; the handler binds the adapter on its own thread.
				handler.sendEmptyMessage(1);

			} catch (DictionaryException e) {
				if (loadingDialog!=null) {
					loadingDialog.dismiss();
				}
				Log.d(AppConstants.PACKAGE_NAME, e.getMessage(), e);
				handler.sendEmptyMessage(2);
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs whether loading succeeded or failed, so the dialog is dismissed on both paths.
			if (loadingDialog!=null) {
				loadingDialog.dismiss();
			}
		}
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Context context = getActivity();
			if (context != null) {
				// positions are shifted by one because of the header view; the header and footer rows
				// have no word behind them
				if (position < 1 || position > adapter.getCount()) {
					return;
				}
				selectedWord = adapter.getItem(position - 1);
				contentLayout.setVisibility(View.VISIBLE);
				contentLayout.setBackgroundColor(Color.TRANSPARENT);
				// The narrow portrait width is the default and is replaced when the cached size is
				// landscape, matching the widths used by message 14.
				LayoutParams params = new LayoutParams(
						(int) (screenWidth * 0.3), LayoutParams.WRAP_CONTENT);
				if (screenHeight < screenWidth) { // Landscape
					params = new LayoutParams((int) (screenWidth * 0.42),
							LayoutParams.WRAP_CONTENT);
				}
				wordList.setLayoutParams(params);
				final String bodyString = "<html><head>" +
		            	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
		            	"<style>" +
		            	  "@font-face {font-family: 'myfont';src: url('file:///android_asset/fonts/font.ttf');}"+
		            	  "body {font-family: 'myfont';color: #008000;text-align: left;font-size:120%;}"+
		            	"</style></head>"+
					selectedWord.getContent() +
					"</font></body></html>";
				detailView.loadDataWithBaseURL("file:///android_asset/",bodyString, "text/html", "utf-8", null);
			}
		}
	};

	OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(
				AdapterView<?> parent,
				View view,
				final int position, long id ) {
			// Header and footer rows return false so the long press is not consumed and no dialog
			// opens.
			if (position < 1 || position > adapter.getCount()) {
				return false;
			}
			showDeleteDialog(position);
			return true;
		}
	};

	/**
	 * The store is changed first; the adapter loses the word only when deleteById returns true,
	 * and a thrown DictionaryException is logged with the list left as it was.
	 */
	private void removeWord( final Word w ) {

		boolean status = false;
		try {
			status = wordStore.deleteById(w.getId());
		} catch (DictionaryException e) {
			Log.e(AppConstants.PACKAGE_NAME, e.getMessage(), e);
		}

		if (status) {
			Log.d(AppConstants.PACKAGE_NAME, "Removed word: " + w.getWord());
			adapter.remove(w);
			adapter.notifyDataSetChanged();
		}
	}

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

	private void showRemoveAllDialog() {
		Context context = getActivity();
		if (context == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.remove_all_confirm))
		        .setCancelable(false)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int id) {
		            	try {
							// Only a successful deleteAll clears the adapter; hiding the content
							// pane also makes the next message 14 widen the list again in
							// portrait.
							if (wordStore.deleteAll()) {
								adapter.clear();
								adapter.notifyDataSetChanged();

								if (contentLayout.getVisibility() == View.VISIBLE) {
									contentLayout.setVisibility(View.GONE);
								}
							}
						} catch (DictionaryException e) {
							Log.e(AppConstants.PACKAGE_NAME, e.getMessage(), e);
						}
		            }
		        })
		       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int id) {
		                 dialog.cancel();
		            }
		        });

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showToast(String message) {
		Context context = getActivity();
		if (context != null) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void showDeleteDialog( final int position) {
		Context context = getActivity();
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The caller has already rejected header and footer rows, so position minus one is a
			// valid adapter index; the word is captured now so the confirm button deletes the word
			// named in the message.
			final Word word = adapter.getItem(position - 1);
			builder.setMessage(
					String.format(getString(R.string.deleted_confirm), word.getWord()) )
			        .setCancelable(false)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int id) {
			            	removeWord(word);
			            }
			        })
			       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            @Override
						public void onClick(DialogInterface dialog, int id) {
			                 dialog.cancel();
			            }
			        });

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rv = inflater.inflate(R.layout.fragment_location_list, container, false);

		mainLayout = (LinearLayout) rv.findViewById(R.id.main_layout);
		((LinearLayout)rv.findViewById(R.id.layout01)).setBackgroundColor(Color.TRANSPARENT);
		((LinearLayout)rv.findViewById(R.id.layout_list)).setBackgroundColor(Color.TRANSPARENT);

		saveButton = (Button) rv.findViewById(R.id.btn_save);
		// This layout is also used for looking words up, so its save button and both search boxes
		// are hidden here.
		saveButton.setVisibility(View.GONE);

		View header = inflater.inflate(R.layout.header, null);

		wordList = (ListView) rv.findViewById(R.id.list_view);
		wordList.setBackgroundColor(Color.TRANSPARENT);
		// A header and a footer view from the same layout pad the list, so row 0 is the header
		// and every adapter index is the list position minus one.
		wordList.addHeaderView(header);
		wordList.addFooterView(inflater.inflate(R.layout.header, null));

		searchBox = (EditText) rv.findViewById(R.id.edittext_seacher);
		searchBox.setVisibility(View.GONE);

		landscapeSearchBox = (EditText) rv.findViewById(R.id.edittext_seacher_lanscape);
		landscapeSearchBox.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

		contentLayout = (LinearLayout) rv.findViewById(R.id.layout_content);
		detailView = (WebView) rv.findViewById(R.id.webview_content);
		detailView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = detailView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setDefaultFontSize(12);

		// Queued rather than run directly, so the resize happens after this method returns; the
		// handler reads the display size again itself.
		handler.sendEmptyMessage(14);

		LinearLayout layout2 = (LinearLayout) rv.findViewById(R.id.linearLayout2);
		layout2.setBackgroundColor(Color.TRANSPARENT);

		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Wide displays, 520 px or more, give the ad container a 20 dp left margin.
		if ( screenWidth >= 520) {
			LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.setMargins((int)Dimens.dpToPx(getActivity(),20), 0, 0, 0);
			layout2.setLayoutParams(param);
		}

		adView = new AdView(getActivity());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// The banner is added to the bottom container and requests its ad as soon as the view is
		// built.
		layout2.addView(adView, AppConstants.LAYOUT_PARAMS);
		adView.loadAd(new AdRequest.Builder().build());

		return rv;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu_save, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

	    if (id == R.id.menu_about) {
	    	showAboutDialog();
	    }else if (id == R.id.menu_remove_all) {
	    	showRemoveAllDialog();
	    }

	    // The superclass result is returned even after the menu item was handled here.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity();
		// Without this call onCreateOptionsMenu would not be invoked and the remove-all action
		// would not appear.
		setHasOptionsMenu(true);

		if ( context != null ) {
			savedWords = new ArrayList<Word>();
			// The store must exist before the task starts, because doInBackground reads from it;
			// the views it fills were built in onCreateView.
			wordStore = WordDaoFactory.create(context, "dict.db", "tb_saved");
			new LoadWordsTask().execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-sizes the list and background for the new orientation without rebuilding the view.
		handler.sendEmptyMessage(14);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			// The ad is paused before the superclass call and destroyed in onDestroy, so its
			// loading stops with the fragment.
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
}
