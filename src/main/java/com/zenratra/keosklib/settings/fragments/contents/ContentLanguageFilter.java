/*
 * Lets the user choose which content languages are active. The fragment requests the available
 * languages from the server and lists them with a check mark for each active one. Each tap adds or
 * removes that language's ISO code in a comma-separated string kept in shared preferences. The
 * list, its adapter and the click handler are built only once the server answer arrives, so
 * mAvailableLanguages is set before anything reads it. A snapshot of the stored string is taken
 * when the view is created, and onDestroy asks the overview datasource to rebuild its category
 * tree only if the current set of codes differs from it.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.MagazineAvailableLanguagesApiCall;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;

import java.util.List;

public class ContentLanguageFilter extends ContentFragment {

    /**
     * Key under which the active ISO codes are stored as one string joined by plain commas with no
     * spaces, e.g. "de,en".
     */
    public final static String LANGUAGES_PREFERENCES_KEY = "languagePrefs";
    private LayoutInflater mInflater;
    /**
     * Server list in display order; list row positions map directly onto its indices, which both
     * the click handler and the adapter rely on.
     */
    private List<MagazineAvailableLanguagesApiCall.AvailableLanguage> mAvailableLanguages;
    private SharedPreferences mPreferences;
    /**
     * Stored language string at the moment the screen opened, compared with the current value in
     * comparePreferedLanguages.
     */
    private String mPreviousLanguageSetting;
    /**
     * Allows the language request to be resent only once; it is cleared after the first retry.
     */
    private boolean mLanguageCallSendAgain = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        mPreferences = getActivity().getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // Null when the key has never been written; the first list then stores every language and
        // takes that as the snapshot.
        mPreviousLanguageSetting = mPreferences.getString(LANGUAGES_PREFERENCES_KEY, null);

        // The root layout is returned at once and stays empty until the callback adds the language
        // list to it.
        final RelativeLayout parentLayout = new RelativeLayout(getActivity());
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        parentLayout.setBackgroundResource(R.color.background_color_general);

        final MagazineAvailableLanguagesApiCall apiCall = new MagazineAvailableLanguagesApiCall(getActivity());
        apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<MagazineAvailableLanguagesApiCall.AvailableLanguage>>() {

            @Override
            public void onCallFinished(String methodName, final List<MagazineAvailableLanguagesApiCall.AvailableLanguage> response, int id) {

                // The screen may have been left before the answer arrived.
                if (getActivity() == null) {
                    return;
                }
                if (response == null) {
                    Toast.makeText(getActivity(), getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                ListView list = new ListView(getActivity());
                list.setBackgroundColor(getActivity().getResources().getColor(R.color.background_color_general));

                // set default prefs to prefs key if not existing
                if (!mPreferences.contains(LANGUAGES_PREFERENCES_KEY)) {
                    String s = new String();
                    // Joins the codes with commas and puts none before the first: codes de, en, fr
                    // give "de,en,fr".
                    for (int i = 0; i < response.size(); i++) {
                        MagazineAvailableLanguagesApiCall.AvailableLanguage lang = response.get(i);
                        s += ((i == 0) ? "" : ",") + lang.getLanguageIsoCode();
                    }
                    // The adapter's getView splits this entry without a null check, so the key
                    // must exist before setAdapter is called below.
                    mPreferences.edit().putString(LANGUAGES_PREFERENCES_KEY, s).commit();
                    mPreviousLanguageSetting = s;
                }

                mAvailableLanguages = response;

                list.setDivider(new ColorDrawable(getResources().getColor(R.color.background_color_general)));
                list.setDividerHeight(2);
                list.setSelector(R.drawable.list_selector_v2);
                TextView footerText = new TextView(getActivity());
                footerText.setTextSize(16);
                footerText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
                footerText.setPadding(Util.convertDpToPx(getActivity(), 30), Util.convertDpToPx(getActivity(), 10), 0, 0);
                footerText.setText(getActivity().getString(R.string.language_filter_footer_text));
                // The footer is added before setAdapter, which older Android versions require. It
                // takes the position after the last language, and the click handler skips that
                // position.
                list.addFooterView(footerText);
                final ContentLanguageFilterAdapter languageAdapter = new ContentLanguageFilterAdapter();
                list.setAdapter(languageAdapter);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {

                        // the footer view is not a language entry
                        if (position >= mAvailableLanguages.size()) {
                            return;
                        }

                        String langPrefs = mPreferences.getString(LANGUAGES_PREFERENCES_KEY, null);
                        if (langPrefs != null) {
                            // Stays true only if the tapped code is not yet active, in which case
                            // the code is appended; otherwise the string is rebuilt from
                            // activePrefs.
                            boolean shouldInsertValue = true;
                            String[] activePrefs = langPrefs.split(",");

                            for (int i = 0; i < activePrefs.length; i++) {
                                // search for existing setting
                                if (mAvailableLanguages.get(position).getLanguageIsoCode().equals(activePrefs[i])) {

                                    // The last active language cannot be removed. With "de" alone,
                                    // tapping de shows the error and the rebuild below yields "de"
                                    // again. With "de,en", tapping en blanks that entry and the
                                    // rebuild yields "de".
                                    if (activePrefs.length < 2) {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.language_filter_last_selection_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        activePrefs[i] = "";
                                    }

                                    shouldInsertValue = false;
                                }
                            }

                            // insert
                            if (shouldInsertValue) {
                                // Adding fr to "de" gives "de,fr"; an empty stored string gets no
                                // leading comma.
                                langPrefs += (langPrefs.trim().equals("") ? "" : ",") + mAvailableLanguages.get(position).getLanguageIsoCode();
                            }
                            // remove
                            else {
                                // The rebuild skips blanked entries, so no empty items or doubled
                                // commas remain.
                                langPrefs = "";
                                for (int i = 0; i < activePrefs.length; i++) {
                                    if (!activePrefs[i].equals("")) {
                                        langPrefs += (langPrefs.trim().equals("") ? "" : ",") + activePrefs[i];
                                    }
                                }
                            }
                        }

                        mPreferences.edit().putString(LANGUAGES_PREFERENCES_KEY, langPrefs).commit();
                        // The redraw makes getView re-read the preference and move the check
                        // marks.
                        languageAdapter.notifyDataSetChanged();
                    }
                });
                parentLayout.addView(list);
            }

            @Override
            public void onCallAborted(String method, boolean serverResponseState, int id, String message) {

            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
                // resend the request once; the parameters of the call are not stored automatically
                if (mLanguageCallSendAgain && getActivity() != null) {
                    final MagazineAvailableLanguagesApiCall apiCall = new MagazineAvailableLanguagesApiCall(getActivity());
                    // Reuses this listener, so the retry's answer goes through onCallFinished
                    // above, and a second retry request reaches this method with the flag already
                    // false.
                    apiCall.setListener(this);
                    apiCall.executeOnThreadPool();
                    mLanguageCallSendAgain = false;
                }
            }
        });

        apiCall.executeOnThreadPool();

        return parentLayout;
    }

    /**
     * Returns true when the set of stored codes differs from the snapshot, ignoring their order;
     * returns false when there was no snapshot at all.
     */
    private boolean comparePreferedLanguages() {
        boolean languagePrefsChanged = false;
        int counter = 0;

        if (mPreviousLanguageSetting != null) {
            String[] prevPrefs = mPreviousLanguageSetting.split(",");
            String activePrefs = mPreferences.getString(LANGUAGES_PREFERENCES_KEY, null);
            if (activePrefs == null) {
                // A missing key is treated as an empty string, which splits into one empty entry.
                activePrefs = "";
            }
            String[] prefs = activePrefs.split(",");

            // if different length > something has changed
            if (prevPrefs.length == prefs.length) {

                // Counts equal pairs. "de,en" against "en,de" gives 2, equal to prevPrefs.length,
                // so no change. "de,en" against "de,fr" gives 1, which counts as a change.
                for (int i = 0; i < prevPrefs.length; i++) {
                    for (int j = 0; j < prefs.length; j++) {
                        if (prevPrefs[i].equals(prefs[j])) {
                            counter++;
                        }
                    }
                }

                // if compare failed, there are differences between settings
                if (counter != prevPrefs.length) {
                    languagePrefsChanged = true;
                }
            }
            // length not equal
            else {
                languagePrefsChanged = true;
            }
        }

        return languagePrefsChanged;
    }

    @Override
    public void onDestroy() {

        // compare previous setting with actual setting
        // if not identical, tell overview, that it should reload now
        if (comparePreferedLanguages()) {
            // Only then is the category tree rebuilt, so leaving the screen without changes causes
            // no reload.
            mMagazineOverviewDatasource.refreshCategoryTree();
        }

        super.onDestroy();
    }

    /**
     * Reads mAvailableLanguages and the preference directly. getItem and getItemId return
     * placeholders because the click handler works from the position alone.
     */
    private class ContentLanguageFilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAvailableLanguages.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // Rows are recycled, and text, font and check mark are set on every call, so a reused
            // row never keeps an earlier language's state.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.storage_management_max_downloads_list_item, null);
            } else {
                v = convertView;
            }

            TextView itemText = (TextView) v.findViewById(R.id.storage_management_max_download_list_item_text);
            itemText.setTextSize(16);
            itemText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
            ImageView image = (ImageView) v.findViewById(R.id.storage_management_max_download_list_item_checked_image);

            itemText.setText(mAvailableLanguages.get(position).getTranslation());

            // Read for every row so the check mark follows the latest stored value; this depends
            // on the key having been written in the callback.
            String[] activePrefs = mPreferences.getString(LANGUAGES_PREFERENCES_KEY, null).split(",");
            boolean languageIsActive = false;

            for (int i = 0; i < activePrefs.length; i++) {
                if (mAvailableLanguages.get(position).getLanguageIsoCode().equals(activePrefs[i])) {
                    image.setVisibility(View.VISIBLE);
                    languageIsActive = true;
                    break;
                }
            }

            if (!languageIsActive) {
                // INVISIBLE rather than GONE keeps the image's space, so all rows stay aligned.
                image.setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }
}
