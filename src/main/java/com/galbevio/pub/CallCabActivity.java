/*
 * Shows the web page of the passed location and lets the user confirm or cancel a cab call.
 * Confirming returns result code 200 with the typed comment and the incoming "timed" flag, while
 * cancelling finishes without setting a result. The page reloads on every resume, but only while
 * the device is online.
 */
package com.galbevio.pub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbevio.location.ACLocation;
import com.galbevio.util.DeviceUtil;
import com.galbevio.util.DisableDoubleClickListener;
import com.androidquery.AQuery;

public class CallCabActivity extends Activity {

    private ACLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_cab);

        // This extra must be in the launching Intent; onResume dereferences it when online, so a
        // missing extra fails there.
        location = (ACLocation) getIntent().getSerializableExtra("location");
        final AQuery aq = new AQuery(this);
        aq.id(R.id.callNow).clicked(new DisableDoubleClickListener() {

            @Override
            public void clicked(View v) {

                Intent i = new Intent();

                CharSequence txt = aq.id(R.id.editText).getText();
                // A null text gives a null comment rather than the string "null".
                i.putExtra("comment", txt == null ? null : txt.toString());
                // hands back whether MainActivity asked for a pre-booking
                i.putExtra("timed", getIntent().getBooleanExtra("timed", false));

                setResult(200, i);
                finish();
            }
        });
        aq.id(R.id.cancel).clicked(new DisableDoubleClickListener() {

            @Override
            public void clicked(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (DeviceUtil.isOnline(this)) {
            WebView webView = new AQuery(this).id(R.id.webView).getWebView();

            webView.getSettings().setJavaScriptEnabled(true);

            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webView.setWebViewClient(new WebViewClient() {

            });

            webView.setWebChromeClient(new WebChromeClient() {

            });
            // When offline, the WebView keeps whatever it showed before.
            webView.loadUrl(location.getUrl());
        }

    }

}
