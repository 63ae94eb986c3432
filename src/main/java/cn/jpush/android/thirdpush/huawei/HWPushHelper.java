/*
 * Decides once per process whether this device can use Huawei push and, when it can, fetches the
 * push token off the calling thread and forwards it with platform code 2 to the host SDK through
 * HWPushManager.doAction. init caches the device check in static fields, so isSupport and register
 * only trigger it. The app id needed for the token comes from the agconnect config, falling back
 * to manifest meta-data, and is cached. A stored flag tells whether saved tokens must be cleared,
 * and a tapped notification's intent URI is turned into a data bundle for the host.
 */
package cn.jpush.android.thirdpush.huawei;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Arrays;

public class HWPushHelper {
    /**
     * Set only after a check with a non-null context; until then every init call runs the device
     * check again.
     */
    private static boolean initialized;
    private static boolean supported;                   //device support
    /**
     * Cached app id; an empty value counts as not cached, so getAppId looks it up again on the
     * next call.
     */
    private static String appId = "";                   //huawei appId

    public static boolean isSupport(Context context) {
        init(context);
        return supported;
    }

    /**
     * Synchronized so concurrent callers run the device check once. A null context returns without
     * setting initialized, leaving supported false until a later call with a context succeeds.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        if (context == null) {
            Logger.d("HWPushHelper", "context is null");
            return;
        }

        supported = isSupportedDevice(context);
        Logger.d("HWPushHelper", (supported ? "support " : "not support ") + "huawei");
        initialized = true;
    }

    /**
     * Needs all of: manufacturer huawei or honor (any case), API 14 or later, an EMUI version of
     * at least 4.1, the com.huawei.hwid package installed, and an enabled service in this app
     * extending HmsMessageService. The && chain stops at the first failed test, so the manifest
     * scan runs only on matching devices.
     */
    private static boolean isSupportedDevice(Context context) {
        String manu = "";
        try {
            manu = Build.MANUFACTURER;
            // A null MANUFACTURER makes toLowerCase throw; manu is then null, and isEmpty rejects
            // it below.
            manu = manu.toLowerCase();
        } catch (Throwable e) {
            Logger.ww("HWPushHelper", "get MANUFACTURER error:" + e);
        }

        if (!TextUtils.isEmpty(manu) && ("huawei".equals(manu) || "honor".equals(manu))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return isEmui() && isAppInstalled(context, "com.huawei.hwid") && checkPushService(context);
        }

        return false;
    }

    // check huawei manifest component
    private static boolean checkPushService(Context context) {
        try {
            ServiceInfo serviceInfo = getServiceInfo(context, context.getPackageName(), HmsMessageService.class);

            if(serviceInfo != null){
                Logger.dd("HWPushHelper", "found service:" + serviceInfo.name);
                return true;
            }else{
                Logger.ww("HWPushHelper", "AndroidManifest.xml missing service extends huawei's PushService");
                return false;
            }
        } catch (Throwable e) {
            Logger.ww("HWPushHelper", "checkService error:" + e);
        }
        return false;
    }

    /**
     * Returns the first enabled service declared by pkgname whose class is cls or a subclass, or
     * null on bad arguments, no services or no match. Each class is loaded with cls's class loader
     * and without running its static initializer (false); a class that can't be loaded is skipped
     * rather than ending the search.
     */
    private static ServiceInfo getServiceInfo(Context context, String pkgname, Class<? extends Service> cls) {
        if (context == null || TextUtils.isEmpty(pkgname) || cls == null) {
            Logger.w("HWPushHelper", "Action - hasComponent, invalid param, context:" + context + ",packageName:" + pkgname + ",cls:" + cls);
            return null;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgname,
                    PackageManager.GET_SERVICES);

            if (pi.services == null || pi.services.length == 0) {
                return null;
            }

            for (ServiceInfo si : pi.services) {
                try {
                    Class<?> c = Class.forName(si.name, false, cls.getClassLoader());
                    if (cls.isAssignableFrom(c) && si.enabled) {
                        return si;
                    }
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
            Logger.ww("HWPushHelper", "getReceiver error:" + e);
        }
        return null;
    }

    public static void register(Context context) {
        init(context);
    }

    /**
     * Always returns null: the token is fetched by a TokenTask in the background and, when
     * isNeedReport is set, handed on through sendToken. When the core and push SDK version numbers
     * from JCoreHelper reach 238 and 366, the task goes to futureExecutor; otherwise a new thread
     * is started for it.
     */
    public static String getToken(final Context context, final boolean isNeedReport) {
        try {
            if (context == null) {
                Logger.d("HWPushHelper", "context is null");
                return null;
            }

            if (JCoreHelper.getJCoreSDKVersionInt() >= 238 && JCoreHelper.getJPushSDKVersionInt() >= 366) {
                JCoreHelper.futureExecutor(context.getApplicationContext(), new TokenTask(context, isNeedReport));
            } else {
                new Thread(new TokenTask(context, isNeedReport)).start();
            }
        } catch (Throwable throwable) {
            Logger.w("HWPushHelper", "get token error:" + throwable.getMessage());
        }
        return null;
    }

    /**
     * Background job that resolves the app id, asks HmsInstanceId for a token under the scope
     * "HCM" and reports the token only when isNeedReport is true and the token is non-empty. Any
     * failure is caught and logged.
     */
    static class TokenTask extends NamedRunnable {

        Context context;
        boolean isNeedReport;

        TokenTask(Context context, boolean isNeedReport) {
            this.context = context;
            this.name = "TokenTask";
            this.isNeedReport = isNeedReport;
        }

        @Override
        public void execute() {
            try {
                if (null == context) {
                    Logger.d("HWPushHelper", "context is null");
                    return;
                }

                String appId = getAppId(context);
                Logger.ii("HWPushHelper", "get huawei appId:" + appId);
                String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                Logger.ii("HWPushHelper", "get huawei token:" + token);
                Logger.ii("HWPushHelper", "isNeedReport:" + isNeedReport);
                if (isNeedReport && !TextUtils.isEmpty(token)) {
                    sendToken(context, token);
                }
            } catch (Throwable throwable) {
                Logger.ww("HWPushHelper", "get token error:" + throwable.getMessage());
            }
        }
    }


    /**
     * Returns the cached id when non-empty; otherwise looks it up and stores whatever it finds,
     * even empty, in the static field. A null context with no cached id returns null.
     */
    public static String getAppId(Context context) {
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        if (context == null) {
            Logger.ww("HWPushHelper", "getAppID error context was null");
            return null;
        }
        // agconnect json first, then manifest meta-data
        appId = getAppIdFromJson(context);

        if (TextUtils.isEmpty(appId)) {
            appId = getAppIdFromMeta(context);
        }

        return appId;
    }

    private static String getAppIdFromJson(Context context) {
        String appId = "";
        try {
            // Reads the path "client/app_id" from the agconnect services config; an exception
            // leaves the result empty.
            appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
            Logger.dd("HWPushHelper", "get huawei appId from json:" + appId);
        } catch (Throwable throwable) {
            Logger.ww("HWPushHelper", "get huawei appId from json error:" + throwable);
        }
        return appId;
    }

    private static String getAppIdFromMeta(Context context) {
        String appId = "";
        try {
            // A missing package throws NameNotFoundException, which the catch below logs, leaving
            // the result empty.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo) {
                Logger.w("HWPushHelper", "metadata: Can not get metaData from ApplicationInfo");
                return appId;
            }
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                Logger.d("HWPushHelper", "NO meta data defined in manifest.");
                return appId;
            }

            // Concatenating with "" turns a value of any type, such as a number, into text, and a
            // missing value stays empty. A leading "appid=" is removed, so "appid=12345" becomes "12345".
            Object value = metaData.get("com.huawei.hms.client.appid");
            appId = value == null ? "" : value + "";
            if (!TextUtils.isEmpty(appId) && appId.startsWith("appid=")) {
                appId = appId.replace("appid=", "");
            }
        } catch (Throwable throwable) {
            Logger.ww("HWPushHelper", "get huawei appId from meta error:" + throwable);
        }
        Logger.dd("HWPushHelper", "get huawei appId from meta - com.huawei.hms.client.appid value:" + appId);
        return appId;
    }

    /**
     * Fixed code 2, the same platform byte placed in the bundles of sendToken and
     * handleNotificationIntent.
     */
    public static byte getRomType(Context context) {
        return 2;
    }

    /**
     * Builds a flag from the toMD5 value of the app key followed by both SDK version ints, and
     * compares it with the one stored under ThirdPush_ClearFlag. With nothing stored it stores the
     * flag and returns false; a changed flag, such as after either SDK version changes, is stored
     * and returns true; an equal flag returns false. An empty app key returns false without
     * touching storage, and an empty computed flag with something stored returns true.
     */
    public static boolean isNeedClearToken(Context context) {
        String jpAppKey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(jpAppKey)) {
            Logger.ii("HWPushHelper", "jpush appkey is empty,need not clear plugin rid");
            return false;
        }
        String savedFlag = (String) Sp.get(context, Key.ThirdPush_ClearFlag());
        String flag = HWPushManager.toMD5(jpAppKey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
        if (TextUtils.isEmpty(savedFlag)) {
            Sp.set(context, new Key[]{Key.ThirdPush_ClearFlag().set(flag)});
            return false;
        }
        if (TextUtils.isEmpty(flag)) {
            return true;
        }
        if (!TextUtils.equals(savedFlag, flag)) {
            Sp.set(context, new Key[]{Key.ThirdPush_ClearFlag().set(flag)});
            return true;
        }
        return false;
    }

    /**
     * Packs the token and platform byte 2 into a Bundle for doAction under
     * "action_register_token"; errors are logged, not thrown.
     */
    public static void sendToken(Context context, String token) {
        try {
            Bundle extras = new Bundle();
            extras.putString("token", token);
            extras.putByte("platform", (byte) 2);
            HWPushManager.doAction(context, "action_register_token", extras);
        } catch (Throwable e) {
            Logger.w("HWPushHelper", "sendToken error:" + e.getMessage());
        }
    }

    /**
     * Reads the system property ro.build.version.emui by reflection on SystemProperties.get, which
     * is not public API. The value is lower-cased and the "emotionui_" prefix dropped, so
     * "EmotionUI_9.1.0" becomes "9.1.0", which compareVersion finds at least "4.1". An empty value
     * or any reflection failure gives false.
     */
    private static boolean isEmui() {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            // get is static, so the object passed to invoke is ignored.
            String version = (String) getMethod.invoke(systemPropertiesClass, "ro.build.version.emui");

            Logger.i("HWPushHelper", "get EMUI version is:" + version);
            if (TextUtils.isEmpty(version)) {
                return false;
            } else {
                return compareVersion(version.toLowerCase().replace("emotionui_",""), "4.1") >= 0;
            }
        } catch (Throwable e) {
            Logger.e("HWPushHelper", " getEMUIVersion error:" + e);
        }
        return false;
    }

    /**
     * True only when getPackageInfo returns info for pkgName; a NameNotFoundException or other
     * error leaves it null and gives false.
     */
    private static boolean isAppInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("HWPushHelper", "checkAppInstalled error:" + e.getMessage());
        }catch (Throwable throwable){
            Logger.w("HWPushHelper", "checkAppInstalled error:" + throwable.getMessage());
        }
        return packageInfo != null;
    }

    /**
     * Splits on dots and underscores, pads the shorter array with nulls to equal length and
     * compares part by part as longs, treating null or empty parts as 0. Example: "9.1.0" against
     * "4.1" pads v2 to [4, 1, null]; the first diff is 5, so 1. "4.1.0" against "4.1" gives all
     * diffs 0 and returns 0. A non-numeric part makes parseLong throw, and the result falls back
     * to plain string order from compareTo, whose raw sign value is returned.
     */
    private static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        try {
            String[] v1 = version1.split("[._]");
            String[] v2 = version2.split("[._]");

            if (v1.length > v2.length) {
                v2 = Arrays.copyOf(v2, v1.length);
            } else if ((v1.length < v2.length)) {
                v1 = Arrays.copyOf(v1, v2.length);
            }

            for (int i = 0; i < v1.length; i++) {
                long diff = (TextUtils.isEmpty(v1[i]) ? 0 : Long.parseLong(v1[i]))
                        - (TextUtils.isEmpty(v2[i]) ? 0 : Long.parseLong(v2[i]));
                if (diff > 0) {
                    return 1;
                } else if (diff < 0)
                    return -1;
            }
            return 0;
        } catch (Throwable throwable) {
            return version1.compareTo(version2);
        }
    }

    /**
     * Does nothing for a null notification, empty action or empty intent URI. Otherwise the URI is
     * parsed into an Intent, and its data string, if non-empty, is sent to doAction under action
     * with platform 2 and the notification's notify id. Parse errors are caught and logged.
     */
    public static void handleNotificationIntent(Context context, RemoteMessage.Notification notification,String action) {
        try {
            if (notification == null) {
                Logger.d("HWPushHelper", "notification is null");
                return;
            }

            if(TextUtils.isEmpty(action)) return;

            String intentUri = notification.getIntentUri();
            if (TextUtils.isEmpty(intentUri)) {
                Logger.ww("HWPushHelper", "intentUri is null");
                return;
            }
            Logger.dd("HWPushHelper", "intentUri is :"+intentUri);
            Intent intent = Intent.parseUri(intentUri, 0);
            Intent rawIntent = new Intent(intent);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            String content = rawIntent.getDataString();
            if (!TextUtils.isEmpty(content)) {
                Bundle bundle = new Bundle();
                bundle.putByte("platform", (byte) 2);
                bundle.putInt("noti_id", notification.getNotifyId());
                bundle.putString("data",content);
                HWPushManager.doAction(context, action, bundle);
            } else {
                Logger.ww("HWPushHelper", "content is null");
            }
        } catch (Throwable throwable) {
            Logger.ww("HWPushHelper", "doHWPushMessage error:" + throwable.getMessage());
        }
    }
}
