/*
 * Fetches the tile urls of one pdf file item and reports them to a PdfTilesListener, following the
 * same flow as PdfFileItemIdApiCall. On abort, an internal generic listener replays the kept
 * answer or reports onError. onResponseReceived parses with Gson, checks the answer, keeps it and
 * calls onSuccess. An answer is accepted only when all four quadrant urls are present; the
 * transparent ones are passed on as they came, null or not.
 */
package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.net.HttpURLConnection;

/**
 * Gets the urls of the four tile images (quadrants) of a pdf file item:
 * GET /clientapi/v1/pdf_file_items/{id}/tiles, answered by a json object with the keys top_left,
 * top_right, bottom_left, bottom_right and the optional *_transparent variants.
 * The listener always gets exactly one of onSuccess or onError. The answer is kept under the url, and
 * when the server cannot be reached the kept answer is used (a downloaded magazine is read offline).
 */
public class PdfTilesApiCall extends AbstractGenericAPICall<PdfTilesApiCall.PdfTilesObject> {

	private static final String LOG_TAG = PdfTilesApiCall.class.getSimpleName();

	public interface PdfTilesListener {
		void onSuccess(PdfTilesObject tiles);

		void onError();
	}

	private PdfTilesListener mPdfTilesListener;

	public PdfTilesApiCall(Context context, PdfFileItemIdList.PdfFileItem pdfFileItem) {
		super(context);
		// pdfFileItem must not be null. Only its id is used, so two items with equal ids share one
		// url and therefore one kept answer.
		setUrlString(Util.getServerUrlBase() + "/clientapi/v1/pdf_file_items/" + pdfFileItem.getId() + "/tiles");
		// This internal listener provides the offline fallback; registering another with
		// setListener would remove it, so callers use setPdfTilesListener.
		setListener(new GenericApiCallListener<PdfTilesObject>() {
			@Override
			public void onCallFinished(String urlString, PdfTilesObject response, int statusCode) {
			}

			@Override
			public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
				String kept = getKeptAnswer();
				if (kept != null) {
					// The kept answer goes through the same status, parse and quadrant checks as a
					// live one; if it fails them, onError follows.
					onResponseReceived(kept, HttpURLConnection.HTTP_OK);
				} else {
					notifyError();
				}
			}

			@Override
			public void onCallNeedsToBeSentAgain(String urlString) {
			}
		});
	}

	public void setPdfTilesListener(PdfTilesListener listener) {
		mPdfTilesListener = listener;
	}

	@Override
	protected boolean shouldDownloadData() {
		return true;
	}

	@Override
	protected void onResponseReceived(String response, int statusCode) {
		PdfTilesObject tiles = null;
		// A non-200 status, or a null or empty body, skips parsing and ends in onError.
		if (statusCode == HttpURLConnection.HTTP_OK && response != null && response.length() > 0) {
			try {
				// Gson fills the fields by name, and missing keys stay null, which the check below
				// catches for the quadrants.
				tiles = new Gson().fromJson(response, PdfTilesObject.class);
			} catch (Exception e) {
				Log.e(LOG_TAG, "cannot parse pdf tiles: " + e.getMessage());
			}
		}
		// the four quadrants are required
		if (tiles == null || tiles.top_left == null || tiles.top_right == null || tiles.bottom_left == null
				|| tiles.bottom_right == null) {
			notifyError();
		} else {
			// Kept only after all checks passed, so the fallback never replays an incomplete
			// answer.
			keepAnswer(response);
			if (mPdfTilesListener != null) {
				mPdfTilesListener.onSuccess(tiles);
			}
		}
	}

	private void notifyError() {
		if (mPdfTilesListener != null) {
			mPdfTilesListener.onError();
		}
	}

	/**
	 * The full urls of the tile images; the transparent variants may be null.
	 */
	public static class PdfTilesObject {
		/**
		 * The field names are the json keys; renaming one without a serialized-name mapping would
		 * leave it null, and for a quadrant every answer would then fail the check.
		 */
		private String top_left;
		private String top_right;
		private String bottom_left;
		private String bottom_right;
		private String top_left_transparent;
		private String top_right_transparent;
		private String bottom_left_transparent;
		private String bottom_right_transparent;

		public String getTopLeft() {
			return top_left;
		}

		public String getTopRight() {
			return top_right;
		}

		public String getBottomLeft() {
			return bottom_left;
		}

		public String getBottomRight() {
			return bottom_right;
		}

		public String getTopLeftTransparent() {
			return top_left_transparent;
		}

		public String getTopRightTransparent() {
			return top_right_transparent;
		}

		public String getBottomLeftTransparent() {
			return bottom_left_transparent;
		}

		public String getBottomRightTransparent() {
			return bottom_right_transparent;
		}
	}
}
