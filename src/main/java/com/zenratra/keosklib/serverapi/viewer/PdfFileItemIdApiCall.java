/*
 * Fetches and parses the list of pdf file items of one magazine and reports it to a
 * PdfFileItemIdListener. The constructor installs an internal generic listener whose only real
 * work is the abort path: it replays the kept answer through onResponseReceived as if it were a
 * fresh 200, or else reports onError. onResponseReceived parses with Gson and keeps the raw answer
 * only after it parsed, then calls onSuccess; any failure ends in notifyError.
 */
package com.zenratra.keosklib.serverapi.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Gets the pdf file items of a magazine: GET /clientapi/v1/magazines/{magazine external id}/pdf_file_items,
 * answered by a json array like [{"id":501,"page":1},{"id":502,"page":2}].
 * The listener always gets exactly one of onSuccess or onError. The answer is kept under the url, and
 * when the server cannot be reached the kept answer is used (a downloaded magazine is read offline).
 */
public class PdfFileItemIdApiCall extends AbstractGenericAPICall<PdfFileItemIdList> {

	private static final String LOG_TAG = PdfFileItemIdApiCall.class.getSimpleName();

	public interface PdfFileItemIdListener {
		void onSuccess(PdfFileItemIdList pdfFileItemIdList);

		void onError();
	}

	private PdfFileItemIdListener mPdfFileItemIdListener;

	public PdfFileItemIdApiCall(Context context, String magazineExternalId) {
		super(context);
		setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + magazineExternalId + "/pdf_file_items");
		// aborted calls end in onError as well, unless an answer was kept
		setListener(new GenericApiCallListener<PdfFileItemIdList>() {
			@Override
			public void onCallFinished(String urlString, PdfFileItemIdList response, int statusCode) {
			}

			@Override
			public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
				String kept = getKeptAnswer();
				if (kept != null) {
					// An answer is kept only after it parsed, so the replay normally ends in
					// onSuccess; if it no longer parses, onError follows.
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

	public void setPdfFileItemIdListener(PdfFileItemIdListener listener) {
		mPdfFileItemIdListener = listener;
	}

	@Override
	protected boolean shouldDownloadData() {
		return true;
	}

	@Override
	protected void onResponseReceived(String response, int statusCode) {
		PdfFileItemIdList list = null;
		// A non-200 status, or a null or empty body, skips parsing and ends in onError. Example: a
		// 404 or "" gives onError, while "[]" parses to an empty list and still counts as success.
		if (statusCode == HttpURLConnection.HTTP_OK && response != null && response.length() > 0) {
			try {
				PdfFileItemIdList.PdfFileItem[] items = new Gson().fromJson(response, PdfFileItemIdList.PdfFileItem[].class);
				if (items != null) {
					list = new PdfFileItemIdList(Arrays.asList(items));
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "cannot parse pdf file items: " + e.getMessage());
			}
		}
		if (list == null) {
			notifyError();
		} else {
			// Kept only after a successful parse, so the offline fallback never replays an answer
			// that failed.
			keepAnswer(response);
			if (mPdfFileItemIdListener != null) {
				mPdfFileItemIdListener.onSuccess(list);
			}
		}
	}

	private void notifyError() {
		if (mPdfFileItemIdListener != null) {
			mPdfFileItemIdListener.onError();
		}
	}
}
