// Stand-in for the host push SDK's plug-in interface: the methods a third-party platform plug-in
// overrides, and the two static helpers that plug-ins call. The real SDK can't be had here.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public abstract class JThirdPlatFormInterface {

    public abstract void init(Context context);

    public abstract String getToken(Context context);

    public abstract boolean isSupport(Context context);

    public abstract void clearNotification(Context context, int platformID);

    public abstract byte getRomType(Context context);

    public abstract void register(Context context);

    public abstract String getRomName();

    public abstract String getAppkey(Context context);

    public abstract String getAppId(Context context);

    public abstract boolean isNeedClearToken(Context context);

    public abstract boolean needSendToMainProcess();

    /** Lowercase hex MD5 of the text's UTF-8 bytes; null when it can't be computed. */
    public static String toMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands a plug-in's result to the host: a broadcast of the action with the extras, kept inside the app. */
    public static void doAction(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }
}
