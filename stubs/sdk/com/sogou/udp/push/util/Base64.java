/*
 * Stand-in for the push SDK's Base64: hands on to android.util.Base64.
 */
package com.sogou.udp.push.util;

public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
