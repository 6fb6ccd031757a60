/*
 * Immutable result row for the search list, pairing a page number with its html preview; the
 * constructor boxes the int page, so getPageNumber never returns null.
 */
package com.zenratra.keosklib.magazine.search;

/**
 * One search hit: a page and a preview snippet (html) around the first occurrence of the search
 * text. The image name and the number of occurrences are not kept, nothing reads them.
 */
public class SearchItem {

	private final Integer mPageNumber;
	private final String mSearchResultPreview;

	public SearchItem(String imageName, int pageNumber, int numberOfOccurrences, String searchResultPreview) {
		mPageNumber = pageNumber;
		mSearchResultPreview = searchResultPreview;
	}

	public Integer getPageNumber() {
		return mPageNumber;
	}

	public String getSearchResultPreview() {
		return mSearchResultPreview;
	}
}
