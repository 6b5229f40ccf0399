/*
 * Rebuilds strings by XORing 16-bit values from a table with a key, and turns hex text into bytes
 * mixed with a random digit key. bd decodes the first three table entries with one key, feeds them
 * to WO.RN and masks the result. qF decodes two more single entries to set how many leading bytes
 * get mixed.
 */
package com.google.android.material.card2;

import com.google.android.WO;

import java.io.ByteArrayOutputStream;

public class to {
    public static int IH = -77;
    private static short[] V = {8187, 8191, 8185, 5015, 11524};

    public static String RM(short[] data, int offset, int len, int key) {
        char[] out = new char[len];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (data[offset + i] ^ key);
        }
        return new String(out);
    }

    /**
     * Returns end-start characters, each V[start+i] XOR key; start and end must lie within the
     * five-entry table.
     */
    private static String V(int start, int end, int key) {
        char[] out = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            out[i] = (char) (V[start + i] ^ key);
        }
        return new String(out);
    }

    public static int bd() {
        return 0x1ab9a2 ^ WO.RN((Object) V(0, 3, 6431));
    }

    // Hex-decodes the input and XORs the bytes with a randomly generated key
    public static String qF(String hex) {
        int pos = 0;
        String alphabet = "";
        String keyGen = "";
        // Digits 0-e form the lookup alphabet, and each of the 15 steps appends i XOR a random
        // digit as decimal text.
        for (int i = 0; i < 15; i++) {
            alphabet = alphabet + Integer.toHexString(i);
            keyGen = keyGen + (i ^ ((int) (Math.random() * 10.0d)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
        // Reads two hex characters per byte, high nibble first; e.g. "3a" gives 3<<4 | 10 = 58.
        for (int i2 = 0; i2 < hex.length(); i2 += 2) {
            int a = alphabet.indexOf(hex.charAt(i2)) << 4;
            out.write(a | alphabet.indexOf(hex.charAt(i2 + 1)));
        }
        byte[] encoded = out.toByteArray();
        String b = V(3, 4, 5110);
        while (b.length() > 0) {
            b = "";
            if ("".length() == 0) {
                b = V(4, 5, 11621);
            }
        }
        // Only the first n bytes are XORed, where n is the length of the string decoded from the
        // table rather than the data length.
        int n = b.length();
        String keyRaw = keyGen;
        int n2 = keyRaw.length();
        for (int i3 = 0; i3 < n; i3++) {
            // keyRaw is cycled through i3 % n2 because the key can be shorter than the data.
            encoded[i3] = (byte) (encoded[i3] ^ keyRaw.charAt(i3 % n2));
        }
        for (; pos < encoded.length; pos = "".length() + 1) {
        }
        return new String(encoded);
    }
}
