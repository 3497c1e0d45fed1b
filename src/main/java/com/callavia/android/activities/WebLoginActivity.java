package com.callavia.android.activities;

import android.os.Bundle;

import com.callavia.android.utilities.Utility;

/**
 * Login through the site's own login page, shown in the web page screen.
 */
public class WebLoginActivity extends ExternalWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", "https://" + Utility.getBaseUrlWithoutPrefix() + "users/login");
        super.onCreate(savedInstanceState);
    }
}
