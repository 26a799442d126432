/*
 * Builds request signatures. getSign sorts the map's keys, joins each key with its value, and
 * returns the lowercase hex SHA-1 of that string. bodyToString writes an OkHttp request body into
 * a buffer and reads it back as UTF-8 text.
 */
package com.mivarex.analytics.util;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import okhttp3.RequestBody;

import okio.Buffer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SignatureUtil {

    public static String getSign(Map<String, String> map) {

        StringBuffer sbf = new StringBuffer();
        String[] code = map.keySet().toArray(new String[] {});
        // Sorting fixes the order, so {b=2, a=1} always yields "a1b2", whatever the map's
        // iteration order.
        Arrays.sort(code);
        for (String m : code) {
            // Empty keys are left out of the signed string entirely.
            if (m.equals("")) {
                continue;
            }
            String keyVal = map.get(m);
            // A null value counts as empty, so only the key is appended.
            if (keyVal == null) {
                keyVal = "";
            }
            sbf.append(m);
            sbf.append(keyVal);
        }
        Log.d("SignatureUtil", ".getSign() sbf:" + sbf.toString());
        String sign = null;
        try {
            // getBytes uses the platform default charset, and if anything throws, the method
            // returns null.
            sign = new String(Hex.encodeHex(DigestUtils.sha1(sbf.toString().getBytes()))).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("SignatureUtil", ".getSign() sign:" + sign);
        return sign;

    }

    public static String bodyToString(final RequestBody request) {
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            copy.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // If writing the body fails, a fixed placeholder is returned instead of the body text.
            return "did not work";
        }
    }

}
