// Stand-in for HMS Core's token service, which runs on Huawei devices only: a token derived from
// the app id, the app's package and the scope, the same each time; an empty app id fails.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * HMS Core's getToken declares ApiException; this stub declares NoSuchAlgorithmException and
     * throws IllegalArgumentException on an empty id.
     */
    public String getToken(String appId, String scope) throws NoSuchAlgorithmException {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("app id is empty");
        }
        String source = appId + "/" + context.getPackageName() + "/" + scope;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(Charset.forName("UTF-8")));
        StringBuilder token = new StringBuilder();
        for (byte b : digest) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }
}
