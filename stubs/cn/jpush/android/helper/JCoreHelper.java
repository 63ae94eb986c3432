// Stand-in for the host push SDK's core helper: its version numbers, its shared executor and the
// app key that the app declares in its manifest meta-data APP_KEY.
package cn.jpush.android.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JCoreHelper {
    private static final int JCORE_SDK_VERSION = 300;
    private static final int JPUSH_SDK_VERSION = 400;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static int getJCoreSDKVersionInt() {
        return JCORE_SDK_VERSION;
    }

    public static int getJPushSDKVersionInt() {
        return JPUSH_SDK_VERSION;
    }

    public static void futureExecutor(Context context, Runnable runnable) {
        EXECUTOR.submit(runnable);
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("APP_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
