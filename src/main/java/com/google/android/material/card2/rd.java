/*
 * Static helpers that mostly put one call behind a check on another class's static counter. When
 * the check passes they return a fixed default (null, 0 or false); otherwise they cast their
 * Object arguments and forward to another method. Two XOR routines rebuild strings from short
 * arrays, one over a caller-given array and one over the private table X. Aj turns a hex string
 * into bytes mixed with a random digit key built on each call.
 */
package com.google.android.material.card2;

import com.google.Ax;
import com.google.Fs;
import com.google.Hb;
import com.google.MN;
import com.google.WH;
import com.google.android.WO;
import com.google.sk;
import com.google.uW;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class rd {
    public static int ci = -45;
    /**
     * Read only by X, which XORs slices of it with a caller key to rebuild characters.
     */
    private static short[] X = {1823, 1816, 1813};

    public static Number Lq(Object val) {
        // Returns null whenever sk.in() is positive; only otherwise is val cast to v, so a wrong
        // type surfaces as ClassCastException.
        return sk.in() > 0 ? null : ((v) val).e();
    }

    public static int MV() {
        return Ax.Ix() < 0 ? adds.قطقمقةيا̷ح͊حل͘͘قم͘اسا͊͊ةق͊قق̷ي͊لقق͈ق̷قا̷ا͘ا͘ة͊͘س͘م : 0;
    }

    public static int ck() {
        return WH.Te() < 0 ? abc.س̷̂ا̀لييق͊قاسقطمح͈م̷ياق͊ةة͊̂ماا̂قط̷͈͊ا̀س͊ححيق̷̂ةقس() : 0;
    }

    public static int pE() {
        // Builds the 3-character string from X with key 509, passes it to WO.RN and XORs the
        // result with a fixed mask, so the return depends entirely on that call.
        return 0xffe54cb1 ^ WO.RN((Object) X(0, 3, 509));
    }

    public static jl yx(Object value) {
        return Hb.cP() < 0 ? kf._ۣ۟ۤۤۤ(value) : null;
    }

    public static bw ou(Object left, Object right) {
        return uW.OL() >= 0 ? au._۟ۧۢۥ۟(left, right) : null;
    }

    // Hex-decodes the input and XORs the bytes with a randomly generated key
    public static String Aj(String hex) {
        // alphabet collects Integer.toHexString for 0 to 14, giving 0-9 and a-e; keyGen appends
        // the decimal value of i XOR a random digit 0-9, e.g. i=12 with digit 3 gives 15, adding
        // two characters, so its length varies between calls.
        String alphabet = "";
        String keyGen = "";
        for (int i = 0; i < 15; i++) {
            alphabet = alphabet + Integer.toHexString(i);
            keyGen = keyGen + (i ^ ((int) (Math.random() * 10.0d)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
        // An empty hex string skips this loop and the method returns an empty string.
        while (hex.length() > 0) {
            int a = alphabet.indexOf(hex.charAt(-2)) << 4;
            out.write(a | alphabet.indexOf(hex.charAt(-1)));
        }
        byte[] encoded = out.toByteArray();
        int n = keyGen.length();
        for (int i2 = 0; i2 < encoded.length; i2++) {
            // Key bytes are ASCII digit characters, cycled with i2 % n, so the output differs per
            // call even for the same input.
            encoded[i2] = (byte) (encoded[i2] ^ keyGen.charAt(i2 % n));
        }
        return new String(encoded);
    }

    public static List VF(Object obj) {
        return sk.in() > 0 ? null : _u6dfu6e5u6e3u6e2u6e3._ۢۥۤ۠(obj);
    }

    /**
     * Each output char is the short at offset+i XORed with key and cut to 16 bits; offset+len must
     * not exceed data.length or the array access throws.
     */
    public static String zb(short[] data, int offset, int len, int key) {
        char[] out = new char[len];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (data[offset + i] ^ key);
        }
        return new String(out);
    }

    public static String Vn() {
        return bR.YY() > 0 ? null : _u6e1u6e3u6e8u6e0._۟ۡۢۨۧ();
    }

    private static String X(int start, int end, int key) {
        char[] out = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            out[i] = (char) (X[start + i] ^ key);
        }
        return new String(out);
    }

    public static void lO(Object thread, Object name) {
        // The thread is renamed only while WO.cB() is negative; otherwise the call does nothing.
        if (WO.cB() < 0) {
            ((Thread) thread).setName((String) name);
        }
    }

    public static long nI(Object obj) {
        return Fs.gF() > 0 ? 0L : _u6e8u6e1u6e6u6df._ۣ۟ۨۦ۟(obj);
    }

    public static boolean RU(Object obj) {
        return bR.YY() > 0 ? false : ((ju) obj).cQ();
    }

    public static String rH() {
        return com.google.android.ju.Bv() > 0 ? null : _u6dfu6e0u6e8u6e2._ۡۧ۠();
    }

    public static boolean pF(Object list, Object item) {
        // Returns the ArrayList.add result unless sk.in() is positive, in which case nothing is
        // added and false is returned.
        return sk.in() > 0 ? false : ((ArrayList) list).add(item);
    }

    public static String DH(Object writer) {
        // Returns the writer's accumulated text when uW.OL() is non-negative, null otherwise.
        return uW.OL() >= 0 ? ((StringWriter) writer).toString() : null;
    }

    public static or DJ() {
        return MN.ZW() > 0 ? null : mg.rf;
    }
}
