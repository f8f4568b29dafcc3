/*
 * Loads the site's home page in a WebView and exposes this activity to the page's JavaScript as
 * "Android", so the page can start the contact sync. A call to syncContacts stores the page's CSRF
 * token, parses the site's cookie header into a map, and hands that map to the UI thread, where
 * the contacts permission is checked first. If the permission is missing, the map waits in
 * pendingCookies until onRequestPermissionsResult reports a grant, and then the account dialog
 * opens under the tag "dialog".
 */
package com.zalsarex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalsarex.fragments.SelectAccountsDialogFragment;

import java.util.HashMap;

/**
 * Shows the site. The page asks for the contact sync through the "Android" JavaScript interface.
 */
public class WebActivity extends AppCompatActivity {
    private static final int REQUEST_READ_CONTACTS = 1;

    /**
     * Kept after the call so it can be read through getCsrfToken; each new sync request from the
     * page overwrites it.
     */
    private String csrfToken;
    /**
     * Cookies held while the permission prompt is open; read back only when the grant arrives, and
     * replaced by any later request that finds the permission missing.
     */
    private HashMap<String, String> pendingCookies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registers the activity itself, so every @JavascriptInterface method here becomes
        // callable from the page as Android.<method>.
        webView.addJavascriptInterface(this, "Android");
        setContentView(webView);
        webView.loadUrl("https://" + getString(R.string.full_domain) + "/");
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    /**
     * Called by the page with its CSRF token; opens the account dialog with the site's cookies.
     */
    @JavascriptInterface
    public void syncContacts(String csrfToken) {
        this.csrfToken = csrfToken;
        final HashMap<String, String> cookies = new HashMap<>();
        String header = CookieManager.getInstance().getCookie("https://" + getString(R.string.full_domain));
        // When getCookie gives null the loop is skipped and the dialog opens with an empty map.
        if (header != null) {
            // A header such as "sid=abc; lang=en" splits into "sid=abc" and " lang=en", each cut
            // at its first "=" and trimmed, giving sid→abc and lang→en; a piece with no "=" or
            // starting with "=" is skipped, and a repeated name keeps its last value.
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        // JavaScript interface calls arrive on a WebView background thread, so the permission
        // check and the fragment transaction are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAccounts(cookies);
            }
        });
    }

    private void showAccounts(HashMap<String, String> cookies) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCookies = cookies;
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            Utils.replaceDialogFragment(getSupportFragmentManager(),
                    SelectAccountsDialogFragment.newInstance(cookies), "dialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code with a first result of PERMISSION_GRANTED reopens the flow; a
        // denial or an empty result array leaves the pending cookies unused and shows nothing.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showAccounts(pendingCookies);
        }
    }
}
