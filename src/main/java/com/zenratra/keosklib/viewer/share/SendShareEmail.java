/*
 * Shows an HTML share message in a preview dialog, lets the user edit the recipient and subject,
 * then sends the message over SMTP using an OAuth2 token from AccountManager. Pressing Send
 * executes this AsyncTask. Its doInBackground only requests a token and returns. AMCallback
 * receives the account bundle and starts a second AsyncTask that runs sendMail. That method
 * connects, builds a multipart HTML message and sends it. mRecipient, mSubject, mBody and mSession
 * carry data between these steps, and an AsyncTask runs only once, so each instance sends one
 * message.
 */
package com.zenratra.keosklib.viewer.share;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;
import com.zenratra.keosklib.R;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendShareEmail extends AsyncTask<Void, Object, String> {

    private Activity mActivity;
    String TAG = SendShareEmail.class.getSimpleName();
    private static boolean USE_DEBUG = false;

    /**
     * Set by the dialog and read later on a background thread by sendMail.
     */
    private String mRecipient, mSubject, mBody;
    private Session mSession;

    public SendShareEmail(Activity activity) {
        this.mActivity = activity;
    }


    //add a email preview to change the email recipient and send


    public void showPreviewDialog(String subject, String body) {
        //save data for future sending
        this.mBody = body;
        // The body cannot be edited in the dialog; only the subject and recipient can, so the body
        // stored here is the one that gets sent.
        this.mSubject = subject;

        //show preview
        final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle("Preview");

        View view = LayoutInflater.from(mActivity).inflate(R.layout.share_email, null);
        final WebView webview = (WebView) view.findViewById(R.id.share_email_preview);
        final EditText emailInput = (EditText) view.findViewById(R.id.share_email_emailinput);
        final EditText subjectInput = (EditText) view.findViewById(R.id.share_subject_subjectinput);
        subjectInput.setText(mSubject);

        webview.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
        // Returning true stops the WebView from navigating when a link in the preview is tapped,
        // so the preview stays on the message.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        alert.setView(view);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {

                // A recipient that is empty or only whitespace cancels the send with a toast, and
                // the task is not executed.
                if(emailInput.getText().toString().trim().equals("")) {
                    Toast.makeText(mActivity, "Share canceled, no email recipient provided", Toast.LENGTH_SHORT).show();
                } else {

                    // The untrimmed text is kept. InternetAddress.parse later accepts a
                    // comma-separated list, so several recipients are possible.
                    mRecipient = emailInput.getText().toString();
                    mSubject = subjectInput.getText().toString();

                    //send
                    SendShareEmail.this.execute();
                }
            }

        });

        alert.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Returns null at once; the mail is sent later from AMCallback, not from this task's
        // result.
        return buildToken();
    }

    /**
     * Carries the account name, used as both the SMTP user and the From address, together with its
     * token.
     */
    private class ShareAuthTokenResponse {
        private String mAccountName;
        private String mAuthToken;
        public ShareAuthTokenResponse(String accountName, String authToken) {
            this.mAccountName = accountName;
            this.mAuthToken = authToken;
        }
        public String getAccountName() {
            return this.mAccountName;
        }
        public String getAuthToken() {
            return this.mAuthToken;
        }
    }

    private String buildToken() {
        String AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/";

        // Both the Activity argument and the callback are passed, so AccountManager can prompt the
        // user to pick or authorize an account.
        AccountManager authMan = AccountManager.get(mActivity);

        // the mail is sent from the callback once the token arrives
        authMan.getAuthTokenByFeatures("com.google", AUTH_TOKEN_TYPE, null, mActivity, null, null, new AMCallback(), null);

        return null;
    }

    /**
     * No handler is given, so AccountManager runs this callback on the main thread. getResult
     * returns the finished bundle there, and the network work is moved into a separate AsyncTask.
     */
    private class AMCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future)
        {
            try
            {
                final Bundle bundle = future.getResult();
                AsyncTask<Void, Void, Void> sendMailTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // These keys are the values of AccountManager.KEY_ACCOUNT_NAME and
                        // KEY_AUTHTOKEN in the result bundle.
                        sendMail(new ShareAuthTokenResponse(bundle.getString("authAccount"),bundle.getString("authtoken")));
                        return null;
                    }
                };
                sendMailTask.execute();
            }
            catch (OperationCanceledException e)
            {
                // Token failures are only logged; the user gets no toast on this path.
                Log.e("", e.getMessage(), e);
                System.out.println("User appears to have denied auth request");

            }
            catch (AuthenticatorException e)
            {
                Log.e("", e.getMessage(), e);
            }
            catch (IOException e)
            {
                Log.e("", e.getMessage(), e);
            }
        }
    }

    /**
     * STARTTLS is both enabled and required, so the connection fails instead of staying in plain
     * text. A new Session is stored in mSession because sendMail builds its MimeMessage from it
     * after this returns.
     */
    private SMTPTransport connectToSmtp(String host, int port, String userEmail, String oauthToken) throws Exception {

        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "true");
        props.put("mail.smtp.sasl.mechanisms", "");
        props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", oauthToken);

        mSession = Session.getInstance(props);
        mSession.setDebug(USE_DEBUG);

        URLName unusedUrlName = null;
        SMTPTransport transport = new SMTPTransport(mSession, unusedUrlName);
        String emptyPassword = null;
        // Connects with the account as user and a null password.
        transport.connect(host, port, userEmail, emptyPassword);

        return transport;
    }

    /**
     * Synchronized so that sends on one instance do not overlap while they share mSession.
     */
    private synchronized void sendMail(ShareAuthTokenResponse response) {
        try {
            SMTPTransport smtpTransport = this.connectToSmtp("", 587, response.getAccountName(), response.getAuthToken());
            // Depends on connectToSmtp having just replaced mSession.
            Message message = new MimeMessage(mSession);
            message.setFrom(new InternetAddress(response.getAccountName()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mRecipient));
            message.setSubject(mSubject);

            new MimeBodyPart();
            Multipart multipart = new MimeMultipart();
            MimeBodyPart messageBodyPart = new MimeBodyPart();

            // The single body part holds the HTML as UTF-8, matching what the preview WebView
            // loaded.
            messageBodyPart.setContent(mBody, "text/html; charset=utf-8" );
            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);

            String format = "";
            byte[] bAuth = String.format(format, response.getAccountName(), response.getAuthToken()).getBytes();

            String authStr = new String(BASE64EncoderStream.encode(bAuth));

            // issueCommand throws when the server's reply code is not 235, so the send below is
            // skipped and the catch shows the failure toast.
            smtpTransport.issueCommand("" + authStr, 235);
            smtpTransport.sendMessage(message, message.getAllRecipients());
        } catch (Exception e) {
            // This runs on a background thread, so the toast is posted to the UI thread.
            Log.d(TAG, e.getMessage() + " " + e.getClass().toString());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Share failed, the email was not sent", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
