/*
 * Routes a tab's WebView callbacks. Page start, finish and error go first to the SpdWebView itself
 * when the view is one, then to MainActivity for start and finish, and last to the default
 * WebViewClient. Loads of non-web schemes are stopped in the tab and handed to MainActivity. HTTP
 * authentication is answered from a stored pair, or else from a dialog built on MainActivity.
 */
package com.galvalia.screenshare.premium.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Passes page events of a tab to the tab (SpdWebView) and to MainActivity, hands urls of other
 * schemes (tel:, sms:, mailto:, market: ...) to other applications and asks for HTTP
 * authentication.
 */
public class SpdWebViewClient extends WebViewClient {

    /**
     * MainActivity receives page events, external urls and newly entered credentials, and gives
     * the auth dialog its context.
     */
    private MainActivity mMainActivity;

    public SpdWebViewClient(MainActivity mainActivity) {
        super();
        mMainActivity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Other WebViews that use this client still reach MainActivity; only an SpdWebView gets
        // the tab notifications.
        if (view instanceof SpdWebView) {
            ((SpdWebView) view).notifyPageStarted(url);
        }
        mMainActivity.onPageStarted(view, url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (view instanceof SpdWebView) {
            ((SpdWebView) view).notifyPageFinished();
        }
        mMainActivity.onPageFinished(view, url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors go to the tab only; MainActivity is not told.
        if (view instanceof SpdWebView) {
            ((SpdWebView) view).onReceivedError(errorCode, description, failingUrl);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Web and local pages load in the tab; any other scheme goes to MainActivity, which starts the
     * application for it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null url is left to the WebView.
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:")
                || lower.startsWith("about:") || lower.startsWith("javascript:") || lower.startsWith("data:")) {
            // False lets the WebView load the url itself.
            return false;
        }
        mMainActivity.onExternalApplicationUrl(url);
        // True stops the load in the tab; MainActivity has already been given the url.
        return true;
    }

    /**
     * Reuses a stored user name and password for the host and realm when the handler allows it,
     * else asks for them; the entered pair is stored for the next time.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host,
            final String realm) {
        if (handler.useHttpAuthUsernamePassword()) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // The stored pair is used only when both of its entries are present; otherwise the
            // dialog asks.
            if (credentials != null && credentials.length == 2 && credentials[0] != null && credentials[1] != null) {
                handler.proceed(credentials[0], credentials[1]);
                return;
            }
        }

        // With a null parent, the inflated view takes its layout from the dialog.
        View dialogView = LayoutInflater.from(mMainActivity).inflate(R.layout.browser_http_authentication_dialog, null);
        final EditText userName = (EditText) dialogView.findViewById(R.id.username_edit);
        final EditText password = (EditText) dialogView.findViewById(R.id.password_edit);

        new AlertDialog.Builder(mMainActivity)
                .setTitle(R.string.browser_HttpAuthenticationDialog_DialogTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.browser_Commons_Proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = userName.getText().toString();
                        String pass = password.getText().toString();
                        // The pair is stored through MainActivity before proceeding, so a later
                        // request for the same host and realm can take the stored path above.
                        mMainActivity.setHttpAuthUsernamePassword(host, realm, user, pass);
                        handler.proceed(user, pass);
                    }
                })
                .setNegativeButton(R.string.browser_Commons_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the Cancel button and a dismissal by back key or outside touch
                        // cancel the handler, so the request is always answered.
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                })
                .create().show();
    }
}
