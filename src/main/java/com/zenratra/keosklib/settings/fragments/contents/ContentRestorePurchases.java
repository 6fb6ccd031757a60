/*
 * Builds the restore-purchases settings panel. Its button checks for an internet connection, then
 * records a tracking event and asks the payment dispatcher to restore purchases. Without a
 * connection it only shows a toast, with no tracking or restore. A footer names the account type
 * for the configured payment provider.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

/**
 * A fragment containing all restore purchases content
 */
public class ContentRestorePurchases extends ContentFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_section_restore_purchases, null);

        Button restorePurchasesButton = (Button) rootView.findViewById(R.id.button_restorePurchases);
        restorePurchasesButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so tracking and the restore request run only when
                // online.
                if (!Util.checkForInternetConnection()) {
                    Toast.makeText(getActivity(), getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
                } else {
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.
                            PAGE_RESTORE_RESTORE_PURCHASES, null, 0);
                    PaymentDispatcher.restorePurchases(getActivity());
                }
            }
        });

        String accountType = "";
        // Only GOOGLE and AMAZON supply an account name; any other provider leaves accountType
        // empty, so the footer template gets "" as its argument.
        switch (AppConfig.getInstance().getPaymentProvider()) {
            case GOOGLE:
                accountType = getActivity().getString(R.string.restore_google_id);
                break;
            case AMAZON:
                accountType = getActivity().getString(R.string.restore_amazon_id);
                break;
            default:
                break;
        }

        // Locale.US fixes how the template is formatted regardless of the device locale, and
        // accountType fills its placeholder.
        String footerText = String.format(Locale.US, getActivity().getString(R.string.restore_purchases_footer), accountType);
        TextView restorePurchasesFooter = (TextView) rootView.findViewById(R.id.textView_restorePurchasesFooter);
        restorePurchasesFooter.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        restorePurchasesFooter.setText(footerText);
        return rootView;
    }

    /**
     * No-op: the flag is accepted and ignored.
     */
    public void setIsCoverMenu(boolean isCoverMenu) {
        // nothing to do
    }
}
