/*
 * Wraps the parsed pdf file items and answers three queries over them: all items with duplicate
 * ids removed, the items of one page, and the items of the back-object page 0. Every query walks
 * the whole list and returns a new list in the original order, so callers can change a result
 * without touching this object.
 */
package com.zenratra.keosklib.serverapi.viewer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pdf file items of a magazine, in the order of the pdf image objects of each page. Items of
 * page 0 belong to the back objects.
 */
public class PdfFileItemIdList {

	public static final int BACK_OBJECTS_PAGE = 0;

	private final List<PdfFileItem> mPdfFileItems;

	public PdfFileItemIdList(List<PdfFileItem> pdfFileItems) {
		// Stores the given list itself; null becomes an empty list so the queries never meet null.
		mPdfFileItems = pdfFileItems != null ? pdfFileItems : new ArrayList<PdfFileItem>();
	}

	/**
	 * Every item once, for the tile download.
	 */
	public List<PdfFileItem> getAllDistinctFileItemIds() {
		List<PdfFileItem> result = new ArrayList<PdfFileItem>();
		for (PdfFileItem item : mPdfFileItems) {
			// contains uses PdfFileItem.equals, so duplicates are found by id and the first
			// occurrence, with its page, is kept. Example: [{501,p1},{501,p2},{502,p2}] gives
			// [{501,p1},{502,p2}].
			if (!result.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	public List<PdfFileItem> getPageFileItemIds(int pageNumber) {
		List<PdfFileItem> result = new ArrayList<PdfFileItem>();
		for (PdfFileItem item : mPdfFileItems) {
			if (item.getPage() == pageNumber) {
				result.add(item);
			}
		}
		return result;
	}

	// null if the back objects have no pdf file items
	public List<PdfFileItem> getBackObjectsFileItemIds() {
		List<PdfFileItem> result = getPageFileItemIds(BACK_OBJECTS_PAGE);
		return result.size() > 0 ? result : null;
	}

	/**
	 * One item of the json array: {"id": 501, "page": 1}. Items are equal if their ids are.
	 */
	public static class PdfFileItem implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Gson fills id and page from the json keys of the same names; there are no setters.
		 */
		private long id;
		private int page;

		public long getId() {
			return id;
		}

		public int getPage() {
			return page;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PdfFileItem && ((PdfFileItem) o).id == id;
		}

		@Override
		public int hashCode() {
			// Folds the 64-bit id into an int the way Long.hashCode does, which keeps it
			// consistent with equals by id.
			return (int) (id ^ (id >>> 32));
		}
	}
}
