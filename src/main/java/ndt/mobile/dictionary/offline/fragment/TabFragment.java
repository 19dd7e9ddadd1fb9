/*
 * Hosts three tab buttons and, on each choice, replaces the content of R.id.fragment_content with
 * a new DictionaryFragment, HistoryFragment or SavedWordsFragment. currentTab keeps a showing tab
 * from being rebuilt when its button is pressed again, and refreshData resets it to force a
 * rebuild. The show methods restyle the buttons, so onCreateView must have run before initTabs or
 * any show call. Message 14 sets the top background to match the orientation.
 */
package ndt.mobile.dictionary.offline.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import ndt.mobile.dictionary.offline.R;

public class TabFragment extends Fragment {

    //region Variables
    private View rootView = null;
    /**
     * Assigned in onCreateView and restyled together by updateTabButtons.
     */
    private Button historyButton;
    private Button dictionaryButton;
    private Button wordbookButton;

    //1: dictionary, 2: history, 3: wordbook
    private int currentTab;

    //endregion

    //region Custom Handler Class
    private final Handler handler = new Handler(new Handler.Callback() {
        // Handled on the looper of the creating thread; when sent from onCreateView it runs after
        // that method has returned.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //Set the background for the current orientation
                case 14:
                    if (rootView != null) {
                        // Reads the activity's metrics, so the fragment must be attached here.
                        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                        int screenHeight = metrics.heightPixels;
                        int screenWidth = metrics.widthPixels;
                        // A square screen counts as portrait.
                        if (screenHeight >= screenWidth) {
                            rootView.setBackgroundResource(R.drawable.bg_top);
                        } else {
                            rootView.setBackgroundResource(R.drawable.bg_lanscape_top);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    //endregion

    //region Public methods
    public void initTabs() {
        // currentTab starts at 0, so the first call always builds a dictionary tab.
        showDictionaryTab();
    }

    /**
     * Opens the current tab again with a new fragment, so that it loads its data anew.
     */
    public void refreshData() {
        // With currentTab 2, tab keeps 2 and currentTab drops to 0, so the guard in showHistoryTab
        // passes and a new HistoryFragment replaces the old one; 0, 1 or any other value ends on
        // the dictionary tab.
        int tab = currentTab;
        currentTab = 0;
        if (tab == 2) {
            showHistoryTab();
        } else if (tab == 3) {
            showWordbookTab();
        } else {
            showDictionaryTab();
        }
    }

    public void showHistoryTab() {
        // Pressing the history button while history is showing does nothing.
        if (currentTab != 2) {
            //Reset the variable value
            currentTab = 2;
            // The tab is marked and highlighted before the manager check, so a detached fragment
            // shows history as selected without swapping content.
            updateTabButtons(currentTab);

            FragmentManager fManager = getFragmentManager();
            if (fManager != null) {
                FragmentTransaction fTransaction = fManager.beginTransaction();
                fTransaction.replace(R.id.fragment_content, new HistoryFragment());
                // commit schedules the replacement; it takes effect when the fragment manager next
                // runs its pending transactions.
                fTransaction.commit();
            }
        }
    }

    public void showWordbookTab() {
        // Same steps as showHistoryTab, for the saved-words tab.
        if (currentTab != 3) {
            //Reset the variable value
            currentTab = 3;
            updateTabButtons(currentTab);

            FragmentManager fManager = getFragmentManager();
            if (fManager != null) {
                FragmentTransaction fTransaction = fManager.beginTransaction();
                fTransaction.replace(R.id.fragment_content, new SavedWordsFragment());
                fTransaction.commit();
            }
        }
    }

    public void showDictionaryTab() {
        // Same steps, for the dictionary tab.
        if (currentTab != 1) {
            //Reset the variable value
            currentTab = 1;
            updateTabButtons(currentTab);

            FragmentManager fManager = getFragmentManager();
            if (fManager != null) {
                FragmentTransaction fTransaction = fManager.beginTransaction();
                fTransaction.replace(R.id.fragment_content, new DictionaryFragment());
                fTransaction.commit();
            }
        }
    }

    //endregion

    //region Private methods
    private void updateTabButtons(int state) {
        // Exactly one button gets the on background; any other state, such as 0, leaves all three
        // as they were.
        switch (state) {
            case 1:
                dictionaryButton.setBackgroundResource(R.drawable.bg_button_on);
                historyButton.setBackgroundResource(R.drawable.bg_button_default);
                wordbookButton.setBackgroundResource(R.drawable.bg_button_default);
                break;
            case 2:
                dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
                historyButton.setBackgroundResource(R.drawable.bg_button_on);
                wordbookButton.setBackgroundResource(R.drawable.bg_button_default);
                break;
            case 3:
                dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
                historyButton.setBackgroundResource(R.drawable.bg_button_default);
                wordbookButton.setBackgroundResource(R.drawable.bg_button_on);
                break;
        }
    }

    //endregion

    //region Override methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The background is not set here; message 14, queued at the end of this method, applies it
        // once the view is returned.
        rootView = inflater.inflate(R.layout.fragment_tab, container, false);

        dictionaryButton = (Button) rootView.findViewById(R.id.dictionary_view_tab);
        historyButton = (Button) rootView.findViewById(R.id.history_view_tab);
        wordbookButton = (Button) rootView.findViewById(R.id.my_wordbook_view_tab);

        dictionaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDictionaryTab();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryTab();
            }
        });

        wordbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWordbookTab();
            }
        });

        // This image button opens the host activity's options menu.
        ImageButton changeDict = (ImageButton) rootView.findViewById(R.id.changeDict);
        changeDict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openOptionsMenu();
            }
        });

        //Change the background image
        handler.sendEmptyMessage(14);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the background when the activity handles rotation itself.
        handler.sendEmptyMessage(14);
    }

//endregion

}
