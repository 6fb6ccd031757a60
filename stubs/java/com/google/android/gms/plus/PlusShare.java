// Stand-in for Google Play services' PlusShare (com.google.android.gms.plus), not served by any registry.
// The builder makes an ACTION_SEND intent addressed to the Google+ app, holding the type, the text
// and the content URL it is given, as the real share builder does.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() {
    }

    public static class Builder {

        private final Intent mIntent;

        public Builder(Activity launchingActivity) {
            mIntent = new Intent(Intent.ACTION_SEND);
            mIntent.setPackage(PLUS_PACKAGE);
            mIntent.putExtra(Intent.EXTRA_TEXT, "");
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            if (uri == null) {
                mIntent.removeExtra(EXTRA_CONTENT_URL);
            } else {
                mIntent.putExtra(EXTRA_CONTENT_URL, uri.toString());
            }
            return this;
        }

        public Intent getIntent() {
            return new Intent(mIntent);
        }
    }
}
