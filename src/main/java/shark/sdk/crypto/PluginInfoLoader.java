/*
 * Reads a hex string stored under the "info" main attribute of a jar's manifest and turns it into
 * bytes. It then decrypts those bytes with an RSA public key built from the embedded hex-encoded
 * X.509 key and returns the plaintext bytes. getPluginInfo is the public entry point and delegates
 * to loadInfo. loadInfo uses hexToBytes for both the attribute and the key, and decrypt for the
 * block-wise RSA step. Any failure ends as a PluginLoadException, which sneakyThrow rethrows
 * without a checked-exception declaration.
 */
package shark.sdk.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import shark.sdk.crypto.plugin.Decoder;

final class PluginInfoLoader implements Decoder {

    /**
     * Parsed again on every load; hexToBytes looks up only the lowercase digits 0-9 and a-f, so
     * the string must use only those characters.
     */
    private String publicKeyHex = "30819f300d06092a864886f70d010101050003818d0030818902818100" +
            "beb8864bd92ce9036171f48d0e6de2ffdbb10bdee3c707f2be8a28058496fb4e8aeb958c88bcf6c1b0d03" +
            "5ce467c0dee0ff88d9ba09e7642ca1257c6a2bea65560d23e83fc2ec45e402141f6e7ad3b25081b4fd9b871" +
            "a35a6aa0133d9fde1e6acdb643bb31a1ae1be7d18828699e33a001feb57259ea0c71fe6c9794bc9" +
            "5a8950203010001";

    /**
     * Splits the input into chunks of at most 128 bytes, decrypts each with its own doFinal call
     * and concatenates the outputs. For example, a 300-byte input is read at offsets 0, 128 and
     * 256 with lengths 128, 128 and 44.
     */
    private static byte[] decrypt(byte[] text, PublicKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        int inputLen = text.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        int i = 0;

        while (true) {
            byte[] cache;
            // Exit test: an empty input returns an empty array without calling the cipher.
            if (inputLen - offSet <= 0) {
                byte[] decryptedData = out.toByteArray();
                out.close();
                return decryptedData;
            }

            if (inputLen - offSet > 128) {
                cache = cipher.doFinal(text, offSet, 128);
            } else {
                cache = cipher.doFinal(text, offSet, inputLen - offSet);
            }

            out.write(cache, 0, cache.length);
            ++i;
            // The offset is recomputed from the block counter, so it always lands on a multiple of
            // 128.
            offSet = i * 128;
        }
    }

    private byte[] loadInfo(String file) {
        try {
            // try-with-resources closes the jar whether decryption succeeds or throws.
            try (JarFile jar = new JarFile(file)) {
                byte[] decrypted = null;
                Manifest manifest = jar.getManifest();
                Attributes attributes = manifest.getMainAttributes();
                // A missing attribute gives null here, and hexToBytes then throws on it; the
                // general catch below wraps that failure.
                String pinfo = attributes.getValue("info");
                byte[] pluginInfoBuf = hexToBytes(pinfo);
                byte[] publicKeyBytes = hexToBytes(publicKeyHex);
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
                decrypted = decrypt(pluginInfoBuf, publicKey);
                // Decoding to a String and re-encoding with getBytes both use the platform default
                // charset.
                String pluginInfo = new String(decrypted);
                // An empty plaintext counts as a failed load.
                if ("".equals(pluginInfo)) {
                    throw new PluginLoadException("load plugin info fail " + file);
                }
                return pluginInfo.getBytes();
            } catch (PluginLoadException load) {
                throw load;
            } catch (Exception e) {
                throw new PluginLoadException("load plugin info fail " + file, e);
            }
        } catch (Throwable thrown) {
            // The load failure leaves this method without being declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each pair of characters becomes one byte, with the first as the high nibble: "a5" gives (10
     * << 4) | 5 = 0xa5. An odd-length input returns null instead of a partial array.
     */
    private static byte[] hexToBytes(String src) {
        String hexString = "0123456789abcdef";
        if (src.length() % 2 != 0) {
            return null;
        }

        byte[] bs = new byte[src.length() / 2];

        for(int i = 0; i < src.length(); i += 2) {
            byte high = (byte)(hexString.indexOf(src.charAt(i)) << 4);
            byte low = (byte)hexString.indexOf(src.charAt(i + 1));
            bs[i / 2] = (byte)(high | low);
        }

        return bs;
    }

    @Override
    public final byte[] getPluginInfo(String string) {
        return this.loadInfo(string);
    }

    /**
     * The cast to T is erased at runtime, so the throwable is rethrown as-is while the compiler
     * treats T as unchecked. The RuntimeException return type lets callers write "throw
     * sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
