/*
 * String rebuilding helpers over a two-entry table d, plus a hash wrapper and a constant derived
 * from another class's field. The hex helper decodes two hex digits per byte. It then XORs a
 * leading run of bytes with a random digit key built on each call; the length of that run comes
 * from a string decoded from the table.
 */
package com.google.android.material.card2;

import java.io.ByteArrayOutputStream;

public class yg {
    public static int اق̂لقمسل̂س͊م̷ققييااال͘سيا̀̀̂ل͊ي͈̂̀ط͘يمطحا͘قيامااقي = 91;
    private static short[] d = {-16435, -17315};

    /**
     * Returns end-start chars, each the table entry XORed with key; only the ranges 0-1 and 1-2
     * fit the table.
     */
    private static String d(int start, int end, int key) {
        char[] out = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            out[i] = (char) (d[start + i] ^ key);
        }
        return new String(out);
    }

    /**
     * Like d but over a caller-supplied array, so len sets the output length and offset+len must
     * stay within data.
     */
    public static String ط͊ة̀اةطمياميا̷̂سة͈ط͘قق̷͈͘اة͈ايط̷̂͊قي̂اقيي̷̷͊ل̀ل͘قا(short[] data, int offset, int len, int key) {
        char[] out = new char[len];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (data[offset + i] ^ key);
        }
        return new String(out);
    }

    public static int قي̂ق͊ق͘حس̷ةسلمالقلق͊ةق͊حم̷͘قم̷̂اقا̂ق͈لاقاةا̀ح͈ام̂ة() {
        // XORs a fixed mask with a static field of another class, so the value follows that field
        // at call time.
        return 0xffffffc3 ^ abd.ةحمسامة̂̀ة͘ق͈س̂ا̂̂ا͘ي̂͘ح̂ي͊̀̂͘͘طط̀اقحييم̷͈̀حم͊̀حس͘;
    }

    public static int م̂قييا͘ط̀ح̷͊لححقايحام͘لم͊̂لةاةل̷̀ييايح̂اقمح̂ةما̀ل͘(Object obj) {
        // Delegates straight to obj.hashCode(); a null obj throws NullPointerException.
        return obj.hashCode();
    }

    // Hex-decodes the input and XORs the bytes with a randomly generated key
    public static String ميليم͈̀اي̂ااةل͈م͈مقيا̀ا̀ح͘قياي̷ح͊͘ةةاقيسا̂̀ا̀لحاي̷(String hex) {
        int pos = 0;
        String alphabet = "";
        String keyGen = "";
        for (int i = 0; i < 15; i++) {
            alphabet = alphabet + Integer.toHexString(i);
            keyGen = keyGen + (i ^ ((int) (Math.random() * 10.0d)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
        // Expects an even-length input, since charAt(i2+1) reads past the end for an odd length.
        for (int i2 = 0; i2 < hex.length(); i2 += 2) {
            int a = alphabet.indexOf(hex.charAt(i2)) << 4;
            out.write(a | alphabet.indexOf(hex.charAt(i2 + 1)));
        }
        byte[] encoded = out.toByteArray();
        String b = d(0, 1, -16468);
        while (b.length() > 0) {
            b = "";
            if ("".length() == 0) {
                b = d(1, 2, -17348);
            }
        }
        // n comes from the decoded table string rather than encoded.length, so only a leading run
        // of bytes is mixed with the key.
        int n = b.length();
        String keyRaw = keyGen;
        int n2 = keyRaw.length();
        for (int i3 = 0; i3 < n; i3++) {
            encoded[i3] = (byte) (encoded[i3] ^ keyRaw.charAt(i3 % n2));
        }
        for (; pos < encoded.length; pos = "".length() + 1) {
        }
        // new String uses the platform default charset to turn the mixed bytes back into text.
        return new String(encoded);
    }
}
