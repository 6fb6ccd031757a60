package com.zenratra.keosklib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static final int BYTES_IN_MEGABYTE = 1048576;
    public static final int BYTES_IN_GIGABYTE = 1073741824;

    public static final String KEY_SESSION_CURRENT_USER = "CurrentUserSessionId";
    public static final String MY_PRIVATE_DOCUMENT = "MyDataDocument";
    public static final String TOTAL_SPACE_LIMIT = "TotalSpaceLimit";

    private static final int INTEG_TEST_GROUP_ID = 610;
    private static final int LIVE_TEST_GROUP_ID = 42;
    private static final String LOCAL_MAGAZINE_XML_NAME = "content.xml";

    // The native library must be loaded before any getPinkElephant() call below.
    static {
        System.loadLibrary("zoo-lib");
    }

    public static volatile ServerNames sSelectedServer = ServerNames.LIVE;
    /**
     * Each URL part comes from the native library by numeric id and is read once when the class
     * loads. Changing an id changes which part is read.
     */
    private static final String LIVE_URL_BASE = new String(getPinkElephant(9));
    private static final String INTEG_URL_BASE = new String(getPinkElephant(8));
    private static final String COVER_XML_URL = new String(getPinkElephant(4));
    private static final String COVER_IMAGE_URL_TEMPLATE = new String(getPinkElephant(3));
    private static final String INDEX_ZIP_FILE_URL_TEMPLATE = new String(getPinkElephant(7));
    private static final String INDEX_IMAGE_URL_TEMPLATE = new String(getPinkElephant(6));
    private static final String CONTENT_FILE_PATH_URL_TEMPLATE = new String(getPinkElephant(2));
    private static final String MAGAZINE_SEARCH_PATH = new String(getPinkElephant(11));
    private static final String THUMBS_ZIP_FILE_URL_TEMPLATE = new String(getPinkElephant(14));
    private static final String DATABASE_NAME = new String(getPinkElephant(5));
    private static final String MAGAZINE_CONTENT_XML_URL = "/mobile/minf.php";
    private static final String SECOND_PART_FOR_CATEGORY_XML = new String(getPinkElephant(12));
    private static final String CATEGORY_XML_URL = "/clientapi/v1/categories/tree";
    private static final String PREVIOUS_ISSUES_URL = "/clientapi/v1/groups/%s/keosk_magazines";
    private static final String PREVIOUS_ISSUES_URL_BRANDED = "/clientapi/v1/groups/%s/magazines";

    private static final String THE_KEY = new String(getPinkElephant(15));
    private static final String LOG_TAG = Util.class.getSimpleName();

    public static String getCoverXmlUrl() {
        return getServerUrlBase() + COVER_XML_URL + INTEG_TEST_GROUP_ID;
    }

    public static String getCoverJSONUrl(Context context, int categorie, int pageStart, int pageLenght) {
        SharedPreferences mainData = context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, 0);
        String languagePrefs = mainData.getString("languagePrefs", null);
        String theUrl = "";

        // Zero for both pageStart and pageLenght means no paging. The category id is then the only
        // query parameter, so languages can always be appended with '&'.
        if(pageStart==0 && pageLenght==0){
            theUrl = String.format(Locale.US,getServerUrlBase() + "/clientapi/v1/magazines/keosk_app?category_id=%d",categorie);
        } else {
            theUrl = String.format(Locale.US,getServerUrlBase() + "/clientapi/v1/magazines/keosk_app?category_id=%d&page_start=%d&page_length=%d", categorie,pageStart, pageLenght);
        }

        // A blank or whitespace-only preference adds nothing. The value is appended as stored,
        // without URL encoding.
        if(languagePrefs!=null && !languagePrefs.trim().equals("")){
            theUrl = theUrl + "&languages="+languagePrefs;
        }

        return theUrl;
    }

    public static String createEncodedString(String stringToEncode, String charSetName){
        // If the charset is unsupported, the empty string is returned rather than the input.
        String encodedString="";

        try {
            encodedString = URLEncoder.encode(stringToEncode, charSetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedString;
    }

    public static String getCoverJSONUrlBrandedApp(Context context, int pageStart, int pageLenght) {
        SharedPreferences mainData = context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, 0);
        String languagePrefs = mainData.getString("languagePrefs", null);
        String theUrl = "";

        // Zero for both pageStart and pageLenght means no paging, and the page parameters are left
        // out entirely.
        if(pageStart==0 && pageLenght==0){
            theUrl = String.format(Locale.US,getServerUrlBase() + "/clientapi/v1/magazines/branded_app");
        } else {
            theUrl = String.format(Locale.US,getServerUrlBase() + "/clientapi/v1/magazines/branded_app?page_start=%d&page_length=%d", pageStart, pageLenght);
        }

        if(languagePrefs!=null && !languagePrefs.trim().equals("")){
            // With no paging the URL has no query yet, so languages must start the query with '?'.
            // With paging it is appended with '&'. This has to stay in step with the two formats
            // above.
            theUrl = theUrl + (pageStart==0 && pageLenght==0 ? "?languages="+languagePrefs : "&languages="+languagePrefs);
        }

        return theUrl;
    }

    public static String getCoverXmlUrlRoot() {
        return getServerUrlBase() + COVER_XML_URL;
    }

    public static String getCategoryXmlUrl() { return getServerUrlBase() + CATEGORY_XML_URL; }

    public static String getMagazineSearchPath(final String magId) {

        // Integer.parseInt throws NumberFormatException if magId is not an integer. The template's
        // own format specifiers decide where the id lands.
        return String.format(Locale.US,getServerUrlBase() + MAGAZINE_SEARCH_PATH, Integer.parseInt(magId));
    }

    public static String getMagazineTextViewPath(final String magId) {
        // This is the same URL as the search path with the "&l" flag appended.
        return String.format(Locale.US,getServerUrlBase() + MAGAZINE_SEARCH_PATH, Integer.parseInt(magId)) + "&l";
    }

    public static String getSelectedCategoryXmlUrl(int categoryId, int offset, int length)  {
        // The template is filled with categoryId, offset and a literal 0. The length argument is
        // not passed.
        return String.format(Locale.US,getServerUrlBase() + SECOND_PART_FOR_CATEGORY_XML, categoryId, offset, 0);
    }

    public static String getLocalMagazineXmlName() {
        return LOCAL_MAGAZINE_XML_NAME;
    }

    public static String getCoverImageUrl(final int ownerID, final String mid) {
        // The mid string must parse as an int. The owner id and the magazine id fill the template
        // in that order.
        return String.format(Locale.US,getServerUrlBase() + COVER_IMAGE_URL_TEMPLATE, ownerID, Integer.parseInt(mid));
    }

    public static String getMagazineContentXmlUrl() {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_CONTENT_XML_URL);
    }

    public static String getIndexImageUrl(final int ownerID, final String mid, final String pageId) {
        return String.format(Locale.US,getServerUrlBase() + INDEX_IMAGE_URL_TEMPLATE, ownerID, Integer.parseInt(mid), pageId);
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static String getIndexZipFileUrl(final int ownerID, final String mid,
                                                   final String zipId) {
        return String.format(Locale.US,getServerUrlBase() + INDEX_ZIP_FILE_URL_TEMPLATE, ownerID, Integer.parseInt(mid),
                zipId);
    }

    public static String getContentFilePathUrl(final int ownerID, final String mid) {
        return String.format(Locale.US,getServerUrlBase() + CONTENT_FILE_PATH_URL_TEMPLATE, ownerID, Integer.parseInt(mid));
    }

    public static String getThumbnailsZipFileUrl(final int ownerID, final String mid) {
        return String.format(Locale.US,getServerUrlBase() + THUMBS_ZIP_FILE_URL_TEMPLATE, ownerID, Integer.parseInt(mid));
    }

    public static String getTheKey() {
        return THE_KEY;
    }

    public static String getPreviousIssuesUrl(Context context, String groupExternalId) {
        String url = "";

        // Branded and non-branded apps read previous issues from different group endpoints.
        // groupExternalId fills the %s in the chosen path.
        if(AppConfig.getInstance().isBrandedApp()) {
            url = String.format(Locale.US, getServerUrlBase() + PREVIOUS_ISSUES_URL_BRANDED, groupExternalId);
        } else {
            url = String.format(Locale.US, getServerUrlBase() + PREVIOUS_ISSUES_URL, groupExternalId);
        }
        SharedPreferences mainData = context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, 0);
        String languagePrefs = mainData.getString("languagePrefs", null);

        if(languagePrefs!=null && !languagePrefs.trim().equals("")){
            // Previous-issue paths carry no query of their own, so languages always starts it with
            // '?'.
            url = url + "?languages="+languagePrefs;
        }

        return url;
    }

    public enum DisplayRatio {
        FourByThree,
        ThreeByTwo,
        SixteenByTen,
        SixteenByNine
    }

    public enum ServerNames {
        LIVE,
        INTEG,
        DEV
    }

    public static void selectServer(final ServerNames sn) {
        Util.sSelectedServer = sn;
    }

    private static Dialog sLoadingDialog;
    private static ImageView sLoadingDialogImageView;

    /**
     * Only one loading dialog exists at a time. Any earlier one is cancelled and dropped before
     * the new one is built. The context must be an Activity, or the cast below throws.
     */
    public static void startLoadingAnimation(Context context) {
        if (sLoadingDialog != null) {
            if (sLoadingDialog.isShowing()) {
                try {
                    sLoadingDialog.cancel();
                } catch (final Exception e) {}
            }
            sLoadingDialog = null;
        }

        if (context != null) {
            sLoadingDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            sLoadingDialog.setContentView(R.layout.custom_loading_dialog_anim);

            sLoadingDialogImageView = (ImageView) sLoadingDialog.findViewById(R.id.custom_loading_dialog);

            final AnimationDrawable loadingAnim = (AnimationDrawable) sLoadingDialogImageView
                    .getBackground();

            // The dialog is not shown for a finishing Activity, but it stays stored and is still
            // dismissed by stopLoadingAnimation.
            if (!((Activity) context).isFinishing()) {
                sLoadingDialog.show();

                // The animation is started from a posted Runnable so it begins after the view is
                // attached. Calling start before that may not run the frames.
                sLoadingDialogImageView.post(new Runnable() {
                    public void run() {
                        loadingAnim.start();
                    }
                });
            }
        }
    }

    public static void stopLoadingAnimation() {
        if (sLoadingDialogImageView != null) {
            if (sLoadingDialog != null) {
                // The reference is cleared only when the dialog was showing, so a dialog that was
                // never shown stays stored until the next start call.
                sLoadingDialogImageView.setVisibility(View.GONE);

                final AnimationDrawable loadingAnim = (AnimationDrawable) sLoadingDialogImageView
                        .getBackground();

                loadingAnim.stop();

                try {
                    if (sLoadingDialog.isShowing()) {
                        sLoadingDialog.dismiss();
                        sLoadingDialog = null;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String parseErrorJson(String responseObject) {
        JSONObject jObject;
        String errorResult= null;

        try {

            jObject = new JSONObject(responseObject);
            // Missing "error" or invalid JSON both return null. A null response also throws inside
            // the JSONObject constructor.
            errorResult = jObject.getString("error");

        } catch (JSONException e) {
        }

        return errorResult;
    }

    public static int buildCacheIndex(int page, int idx) {
        // The key packs a page and an index into one int, for example page 3 and idx 7 give 307.
        // Keys are only unique while idx stays in the range 0 to 99.
        return (page * 100) + idx;
    }

    public static boolean isInternetConnectionAvailable(Context ctx) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile networks count, so other connected network types return false. The
        // context must provide the connectivity service.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public static String urlDecodeStr(String str) {
        try {
            // A malformed percent escape throws IllegalArgumentException, which is not caught
            // here.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // fall back to un-decoded string
            return str;
        }
    }

    /**
     * Returns the screen height in pixels. When {@code reduced} is {@code true}, the context must be an Activity,
     * because its window is used.
     *
     * @param context Context object to be able to get window sizes.
     * @param reduced If {@code true}, returned height will be the height of the visible display frame. Otherwise
     *            returned height will be the full device screen height.
     * @return Height of the device in pixels.
     */
    public static int getScreenHeight(Context context, boolean reduced) {
        int height = 0;
        if (context != null) {
            if (reduced) {
                // The reduced height needs an Activity window. Any other Context type throws
                // ClassCastException. A null context returns 0.
                Window window = ((Activity) context).getWindow();
                Rect rectangle = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                height = rectangle.bottom - rectangle.top;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                manager.getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
            }
        }
        return height;
    }

    /**
     * Returns the screen width in pixels. When {@code reduced} is {@code true}, the context must be an Activity,
     * because its window is used.
     *
     * @param context Context The Context object to be able to get window sizes.
     * @param reduced If {@code true}, returned width will be the width of the visible display frame. Otherwise
     *            returned width will be the full device screen width.
     * @return Width of the device in pixels.
     */
    public static int getScreenWidth(Context context, boolean reduced) {
        int width = 0;
        if (context != null) {
            if (reduced) {
                // The reduced width needs an Activity window. A null context returns 0.
                Window window = ((Activity) context).getWindow();
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                width = rect.right - rect.left;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                manager.getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
            }
        }
        return width;
    }

    /**
     * Uses a software layer for the given view.
     * <p>
     * Works only for Android SDK 3.0 (Honeycomb) and higher.
     *
     * @param view The view for which to set the layer type.
     */
    @SuppressLint("NewApi")
    public static void setSoftwareLayerForView(View view) {
        // setLayerType exists only from Honeycomb on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * @param context The context used for getting the getScreenWidth(context, reduced)
     * @return {@code true} if the visible screen width is smaller than the full screen height.
     */
    public static boolean deviceIsInPortrait(Context context) {
        // This compares the visible width with the full height. The visible frame is never wider
        // than the screen, so this is not a symmetric width and height test.
        return getScreenWidth(context, true) < getScreenHeight(context, false);
    }

    /**
     * Returns the width of a popup: half of the visible screen width minus an eighth of it.
     *
     * @return The width of a dialog.
     */
    public static int getPopupWidth(Context pContext) {
        // For example, a visible width of 800 gives 400 - 100 = 300, which is three eighths of the
        // width.
        int popupWidth = (Util.getScreenWidth(pContext, true) / 2)
                - (Util.getScreenWidth(pContext, true) / 8);

        return popupWidth;
    }

    public static String getServerUrlBase() {
        String retVal;
        // DEV falls to the default branch, so it uses INTEG_URL_BASE. The INTEG case returns the
        // literal host string instead.
        switch (sSelectedServer) {
            case LIVE:
                retVal = LIVE_URL_BASE;
                break;
            case INTEG:
                retVal = "https://integ.kiosk-server.example";
                break;
            default:
                retVal = INTEG_URL_BASE;
        }
        return retVal;
    }

    public static String getStatisticsServerUrlBase() {
        String retVal;
        // DEV again falls to the default branch. Here that means plain http where the other two
        // branches use https.
        switch (sSelectedServer) {
            case LIVE:
                retVal = "https://stats.kiosk-server.example";
                break;
            case INTEG:
                retVal = "https://integ.stats.kiosk-server.example";
                break;
            default:
                retVal = "http://integ.stats.kiosk-server.example";
        }
        return retVal;
    }

    public static long getTotalSpaceLimit(Activity mActivity) {
        SharedPreferences data = mActivity.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, 0);
        long usableSpace = 0;

        // a value stored as int is converted and stored again as long (default 500MB)
        try {
            // A value saved earlier with putInt makes getLong throw ClassCastException. The catch
            // reads it as int, writes it back as long and commits, so later calls take the getLong
            // path. The default is 500 * 1048576 = 524288000 bytes, which still fits in an int.
            usableSpace = data.getLong(Util.TOTAL_SPACE_LIMIT, 500 * BYTES_IN_MEGABYTE);
        } catch (ClassCastException cce) {
            SharedPreferences.Editor editor = data.edit();

            // The int read still has the same 500 MB default, so both paths agree when the key is
            // absent.
            int temp = data.getInt(Util.TOTAL_SPACE_LIMIT, 500 * BYTES_IN_MEGABYTE);
            editor.putLong(Util.TOTAL_SPACE_LIMIT, temp);
            editor.commit();
            usableSpace = temp;
        }

        return usableSpace;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len;
        // read returns -1 only at end of stream. Only len bytes are copied, because the last read
        // may fill only part of the buffer. The stream is not closed here.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Starts CheckForInternetConnection asynchronous task, outside the main UI thread. It uses executeOnThreadPool()
     * method for parallel execution.
     *
     * @param listener the listener that is set on the task.
     */
    public static void checkForInternetConnection(CheckForInternetConnection.InternetConnectionListener listener) {
        CheckForInternetConnection checkForInternetConnection = new CheckForInternetConnection();
        checkForInternetConnection.setListener(listener);
        // This returns at once, and the result is delivered to the listener.
        checkForInternetConnection.executeOnThreadPool();
    }

    /**
     * Starts CheckForInternetConnection asynchronous task, outside the main UI thread. It uses executeOnThreadPool()
     * method for parallel execution.
     *
     * @return boolean value whether we have an Internet connection or not.
     */
    public static boolean checkForInternetConnection() {
        boolean isConnected = false;
        CheckForInternetConnection checkForInternetConnection = new CheckForInternetConnection();
        try {
            // get() blocks the calling thread until the task finishes, so this overload must not
            // run on the main thread. On interruption or failure it returns false.
            isConnected = checkForInternetConnection.executeOnThreadPool().get();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e.getMessage());
        } catch (ExecutionException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return isConnected;
    }

    public static int getStatusBarHeight(Context context) {
        Rect rectgle= new Rect();
        Window window= ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame is taken as the status bar height. The title bar is the gap
        // between it and the content view's top. The sum equals contentViewTop.
        int statusBarHeight= rectgle.top;
        int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;
        return titleBarHeight + statusBarHeight;
    }

    public static Drawable getDrawableFromFile(String filePath) {
        Drawable d = null;
        if(filePath!=null) {
            try {
                // The file is decrypted before decoding. A null stream or a missing file yields
                // null.
                InputStream ims = Encryption.decryptInputStream(new FileInputStream(filePath));
                if(ims != null) {
                    d = Drawable.createFromStream(ims, null);
                }
            } catch (FileNotFoundException e) {
                return d;
            }
        }
        return  d;
    }

    public static String createMd5Hash(String str) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across platforms.
            digest.update(str.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // An MD5 digest has 16 bytes, so the StringBuilder is sized for 32 hex characters.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Each byte gives two lowercase hex digits, high nibble first, for example 0x3A
                // gives "3a". Masking with 0xf0 before the shift avoids sign extension of negative
                // bytes.
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            // Only ASCII '0' to '9' pass this check. A leading '-' is allowed, but a lone "-" and
            // the empty string are rejected. Overflow is not checked, so "99999999999" returns
            // true.
            if (c <= '/' || c >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPx(Context context, int dp){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 10 dp at density
        // 1.5 gives 15. dpToPx and pxToDp below truncate instead.
        return  (int) (dp * scale + 0.5f);
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels) unit. Which we need to convert into pixels
     * @return A int value to represent Pixels equivalent to dp according to device
     */
    public static int dpToPx(int dp) {
        // This uses the system resources rather than a Context, so it needs no Activity. The
        // result truncates, for example 3 dp at density 1.5 gives 4.
        return  (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into dp
     * @return An int value to represent dp equivalent to px value
     */
    public static int pxToDp(int px)
    {
        return  (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * This method converts sp unit to equivalent pixels, depending on the device's scaled density
     *
     * @param context Context to get resources and device specific display metrics
     * @param sp A value in sp (scale independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to sp depending on the scaled density
     */
    public static int convertSpToPx(Context context, int sp){
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return  (int) (sp * scale + 0.5f);
    }

    public static String capitalizeFistLetter(String capitalizeString) {
        // The input must be non-empty, or substring throws. For example, "hELLO" gives "Hello".
        String temp = capitalizeString.substring(0, 1).toUpperCase(Locale.US) +
                capitalizeString.substring(1).toLowerCase(Locale.US);
        return temp;
    }

    // ---------------------- Display specific methods -------------------------

    public static int getDeviceDiagonalSize(Context mContext){

        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        final int widthPixel = metrics.widthPixels;
        final int heightPixel = metrics.heightPixels;
        final float widthDpi = metrics.xdpi;
        final float heightDpi = metrics.ydpi;
        // Physical size comes from the pixel count divided by dpi on each axis. For example, 1200
        // px at 200 dpi is 6 inches.
        final float widthInch = widthPixel / widthDpi;
        final float heightInch = heightPixel / heightDpi;
        final double diagonalInches = Math.sqrt(widthInch * widthInch + heightInch *heightInch);

        int resultDiagonalSize;
        // Diagonals from 6 to 8 inches report 7 and those above 8 up to 10 report 10. Anything
        // else is rounded, for example 5.4 gives 5 and 12.6 gives 13.
        if(diagonalInches>=6 && diagonalInches<=8){
            resultDiagonalSize = 7;
        } else if(diagonalInches>8 && diagonalInches<=10){
            resultDiagonalSize = 10;
        } else {
            resultDiagonalSize = (int) Math.round(diagonalInches);
        }

        return resultDiagonalSize;
    }

    public static DisplayRatio getDeviceDisplayRatio(Context mContext){

        float widthHeightRatio = 0f;
        DisplayRatio displayRatio = DisplayRatio.SixteenByNine;

        // The ratio is always taken as long side over short side, so it is at least 1 whatever the
        // orientation. For example, 2048x1536 gives 1.333, which is FourByThree.
        if(Util.deviceIsInPortrait(mContext)){
            widthHeightRatio = (float)Util.getScreenHeight(mContext, false) / (float)Util.getScreenWidth(mContext, false);
        } else {
            widthHeightRatio = (float)Util.getScreenWidth(mContext, false) / (float)Util.getScreenHeight(mContext, false);
        }

        // Any ratio outside these bands, including values between 1.7 and 1.77, keeps the
        // SixteenByNine default.
        if(widthHeightRatio >1.32 && widthHeightRatio<=1.49){
            displayRatio = DisplayRatio.FourByThree;
        } else if(widthHeightRatio >1.49 && widthHeightRatio<=1.59){
            displayRatio = DisplayRatio.ThreeByTwo;
        } else if(widthHeightRatio >1.59 && widthHeightRatio<=1.7){
            displayRatio = DisplayRatio.SixteenByTen;
        } else if(widthHeightRatio >1.77 && widthHeightRatio<=1.84){
            displayRatio = DisplayRatio.SixteenByNine;
        }


        return displayRatio;
    }

    public static int getDetailsViewWidth(Context mContext){

        int TAB_DISPLAY_PADDING = 0;
        DisplayRatio displayRatio = Util.getDeviceDisplayRatio(mContext);

        // Only 4:3 and 3:2 screens get extra width: one twelfth of the visible width on each side.
        // For example, 1200 px wide gives 600 + 2 * 100 = 800.
        if (displayRatio == DisplayRatio.FourByThree || displayRatio == DisplayRatio.ThreeByTwo) {
            TAB_DISPLAY_PADDING = Util.getScreenWidth(mContext, true) / 12;
        }

        final int popupWidth = Util.getScreenWidth(mContext, true) / 2 + TAB_DISPLAY_PADDING * 2;
        return popupWidth;
    }

    public static String getArticleFileName(String thumbPath){
        String fileName = null;

        if(thumbPath!=null && !thumbPath.equals("") && thumbPath.lastIndexOf("images/")!=-1 ) {
            // Everything from the last "images/" onward is kept with its slashes removed. For
            // example, "a/images/x/y.jpg" gives "imagesxy.jpg". A path without "images/" returns
            // null.
            fileName = thumbPath.substring(thumbPath.lastIndexOf("images/")).replace("/","");
        }

        return fileName;
    }

    public static void setProgressBarBackground(ProgressBar progressBar){
        // The tint setter exists only from Lollipop on, so older versions keep their default
        // background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    // Remove duplicates from list, keeping the first occurrence of each element in place
    public static void removeDuplicatesFromList( List<?> al) {
        if (al != null) {
            int count = al.size();
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; ) {
                    // When an element is removed, the later elements shift left and count shrinks,
                    // so j stays put to check the element that moved into slot j. The first
                    // occurrence is kept in order. The list must support remove and hold no null
                    // at position i, or equals throws.
                    if (al.get(i).equals(al.get(j))) {
                        al.remove(j);
                        count--;
                    } else {
                        j++;
                    }
                }
            }
        }
    }

    private static native byte[] getPinkElephant(final int id);

    private Util() {
    }

}
