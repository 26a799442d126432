package com.mivarex.deviceinfosdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stands in for the maker's device-info SDK encryption of request bodies, which no registry serves. The body is
 * XORed with a key stream of SHA-256 blocks over appId, timestamp and block number, then Base64-encoded; decrypting
 * with the same appId and timestamp gives the body back. The forum stub server decodes requests with this class.
 */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    public static String getBsEncryptBody(String body, String appId, String timeStamp) {
        return Base64.getEncoder().encodeToString(xor(body.getBytes(StandardCharsets.UTF_8), appId, timeStamp));
    }

    public static String getBsDecryptBody(String body, String appId, String timeStamp) {
        return new String(xor(Base64.getDecoder().decode(body.trim()), appId, timeStamp), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, String appId, String timeStamp) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[data.length];
            byte[] block = null;
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    block = sha.digest((appId + "|" + timeStamp + "|" + i / 32).getBytes(StandardCharsets.UTF_8));
                }
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
