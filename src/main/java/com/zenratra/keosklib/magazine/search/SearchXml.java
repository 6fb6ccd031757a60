package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asynctask pool subclass which searches Magazine Content and returns items in searched pages
 */
public class SearchXml extends AsyncTaskThreadPool<Object, Void, List<SearchItem>> {

    private Context mContext;
    /**
     * Results build up across calls, so each instance is meant for a single search.
     */
    private final List<SearchItem> mSearchResultsList = new ArrayList<SearchItem>();
    private Map<Integer, String> mPageTexts;


    public SearchXml(Context context) {
        mContext = context;

    }

    /**
     * Search pattern inside String and return list of found results with indexes of these.
     *
     * @param keyword         searched keyword
     * @param searchString search String inside which we search keyword
     * @return list of found results
     */
    private List<ResultContainer> findIndexesForKeyword(String keyword, String searchString) {
        // Matches whole words only, case-insensitive, with the keyword taken literally.
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(searchString);

        List<ResultContainer> container = new ArrayList<ResultContainer>();

        while (matcher.find()) {
            int end = matcher.end();
            int start = matcher.start();
            ResultContainer results = new ResultContainer(start, end);
            container.add(results);
        }

        return container;
    }
    
    private void searchXmlContent(TextXmlMap content, String stringToSearch) {

            try {
                mPageTexts = content.getMap();

                for(int current:mPageTexts.keySet()){
                    String value = mPageTexts.get(current);
                if(value != null){
                    try {
                    List <ResultContainer> indexes = findIndexesForKeyword(stringToSearch, value);

                    if(indexes.size() > 0) {
                        // The snippet runs from a space about 60 characters before the first hit
                        // to a space about 60 after it. If the start falls below 0, indexOf
                        // searches from 0. If no suitable space is found, the bound falls back to
                        // 60 characters from the hit, kept within the text.
                        int indexLeft = value.indexOf(" ", indexes.get(0).getStart() - 60);
                        int indexRight = value.lastIndexOf(" ", indexes.get(0).getEnd() + 60);
                        if (indexLeft < 0 || indexLeft > indexes.get(0).getStart()) {
                            indexLeft = Math.max(0, indexes.get(0).getStart() - 60);
                        }
                        if (indexRight < indexes.get(0).getEnd()) {
                            indexRight = Math.min(value.length(), indexes.get(0).getEnd() + 60);
                        }

                        int pageNumber = current;
                        int numberOfOccurences = indexes.size();
                        //searched word preview snippet with emphasized searched word color
                        String matchedText = "";
                        // The loop copies the matched text unchanged, so the original casing of
                        // the hit is kept in the highlight.
                        for(int i = indexes.get(0).getStart(); i < indexes.get(0).getEnd(); i++){
                            if(value.charAt(i) >= 'A' && value.charAt(i) <='Z'){

                                matchedText += ""+(value.charAt(i));
                            }
                            else{
                                matchedText +=""+ (value.charAt(i));
                            }
                        }
                        String formated = String.format(mContext.getResources().getString(R.string.search_color), matchedText);

                        // Every case-insensitive occurrence in the snippet, including ones inside
                        // longer words, is replaced by the first hit's formatted text.
                        String searchReturn = "..." + value.substring(indexLeft, indexRight)
                                .replaceAll("(?i)" + Pattern.quote(stringToSearch), formated) + "...";

                        SearchItem data = new SearchItem(("page_" + pageNumber), pageNumber, numberOfOccurences, searchReturn);
                        mSearchResultsList.add(data);
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                }


            }catch (Exception e) {
                e.printStackTrace();
            }

        }


    @Override
    protected List<SearchItem> doInBackground(Object... params) {

        // Expects params[0] to be a TextXmlMap and params[1] the search string.
        TextXmlMap content = (TextXmlMap) params[0];
        String stringToSearch = (String) params[1];

        searchXmlContent(content, stringToSearch);

        // Results are sorted by page number, since the map's iteration order is not relied on.
        Collections.sort(mSearchResultsList, new Comparator<SearchItem>() {
            @Override
            public int compare(SearchItem s1, SearchItem s2) {
                return s1.getPageNumber().compareTo(s2.getPageNumber());
            }
        });


        return mSearchResultsList;
    }
}
