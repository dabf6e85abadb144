package com.evnerel.tools;

import com.sogou.udp.push.util.Base64;

import java.net.URLEncoder;

public class EncodeUtil {

    private static final byte[] XXTEA_KEY = "XXTEA_KEY_PLACEHOLDER".getBytes();

    /**
     * base64编码字符串<br>
     * 内部先进行base64编码，再把url encode一下
     */
    public static String base64Encode(String str) {

        // getBytes and the one-argument URLEncoder.encode both use the platform default encoding.
        byte[] dest = str.getBytes();
        String base64 = Base64.encode(dest);
        // Base64 output can hold '+', '/' and '=', which need escaping in a URL.
        return URLEncoder.encode(base64);
    }
    
    /**
     * xxtea编码字符串<br>
     * 内部先进行xxtea编码，再把url encode一下
     */
    public static String XXTEAEncode(String str){
        byte[] dest = str.getBytes();
        // The encrypted bytes are arbitrary, so they go through Base64 before URL encoding.
        String base64 = Base64.encode(XXTEA.encrypt(dest, XXTEA_KEY));
        return URLEncoder.encode(base64);
    }

}
