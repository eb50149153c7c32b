/*
 * Turns a URL's query string into a key-to-value map and logs the URL and each pair it finds.
 */
package com.evlezo.parser;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class ContentURLParser {

    private static final String TAG = "WizTag" + ContentURLParser.class.getSimpleName();

    public static HashMap<String, String> getMappedParameters(String url) {

        HashMap<String, String> parameters = new HashMap<>();
        Log.d(TAG, "url :" + url);
        Uri urlInfo;

        if (!url.contains("?")) {
            String params = url.replace("://", "?");
            urlInfo = Uri.parse(params);
        } else {
            urlInfo = Uri.parse(url);
        }

        Set<String> paramSet = urlInfo.getQueryParameterNames();

        // Names from getQueryParameterNames are unique, and getQueryParameter returns the first
        // value, so a repeated key keeps only its first value.
        for (String key : paramSet) {
            parameters.put(key, urlInfo.getQueryParameter(key));
            Log.d(TAG, key + ", " + urlInfo.getQueryParameter(key));
        }

        return parameters;
    }
}
