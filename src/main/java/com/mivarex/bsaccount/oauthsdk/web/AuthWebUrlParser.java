/*
 * Pulls the query parameters of the redirect URL into a Bundle when they carry an auth result.
 * parse checks the text after the first '?' for a code or errCode parameter and only then calls
 * parseUrl. parseUrl decodes the query as UTF-8 name and value pairs and drops pairs whose name or
 * value is empty.
 */
package com.mivarex.bsaccount.oauthsdk.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AuthWebUrlParser {

    /**
     * 分析URL，返回Bundle
     * @return 若返回null，表示未成功
     */
    public static Bundle parse(String url){
        Bundle bundle = null;
        String strTemp = new String(url);
        int index1 = strTemp.indexOf('?');
        // index1 > 0 requires a '?' that is not the first character; with no '?' the result is
        // null.
        if (index1 > 0){
            strTemp = strTemp.substring(index1+1);
            // For "...?state=s&code=abc" the text after '?' contains "&code=", so both state and
            // code are returned; "...?mycode=1" matches neither test and gives null.
            if (strTemp.startsWith("code=") || strTemp.contains("&code=")) bundle = parseUrl(url);
            else if (strTemp.startsWith("errCode=") || strTemp.contains("&errCode=")) {
                bundle = parseUrl(url);
                return bundle;
            }
        }
        return bundle;
    }

    private static Bundle parseUrl(String url) {
        Bundle bundle = new Bundle();
        if (url != null) {
            try {
                URI uri = new URI(url);
                // Reads the URI's query as UTF-8 pairs; a repeated name keeps its last non-empty
                // value, since putString overwrites.
                List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
                for (NameValuePair item : list)
                {
                    if (!TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(item.getValue())) {
                        bundle.putString(item.getName(), item.getValue());
                    }
                }
            } catch (URISyntaxException e) {
                Log.e("AuthWebUrlParser", e.getMessage());
                // An unparsable URL gives null, which the caller treats the same as having no
                // result.
                return null;
            }
        }
        return bundle;
    }
}
