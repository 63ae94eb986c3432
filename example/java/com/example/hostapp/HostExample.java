/*
 * Drives the Huawei plug-in the way a host would, inside a Robolectric test that fakes a Huawei
 * phone with EMUI 10 and HMS Core installed. It registers a receiver for the token and
 * notification-click actions, loads HWPushManager by class name, prints each interface result,
 * then has HWPushHelper forward a notification. The fake device must be set up before the first
 * isSupport call, because HWPushHelper keeps its support check for the whole process.
 */
package com.example.hostapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.huawei.HWPushHelper;

import com.huawei.hms.push.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, run under Robolectric on a Huawei device: loads the plug-in by its class name
 * and drives each of its jobs, printing what comes back and what the host receives.
 * Start it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String ACTION_NOTIFICATION = "action_notification_click";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HUAWEI");
        // isSupport reads this property; per HWPushManagerTest, EMUI 4.0 fails and 4.1 passes.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // Without a package named com.huawei.hwid, isSupport returns false.
        shadowOf(app.getPackageManager()).installPackage(hmsCore);

        // Two receipts end the wait: getToken reports its token later from the host executor, and
        // handleNotificationIntent sends the click.
        final CountDownLatch received = new CountDownLatch(2);
        BroadcastReceiver host = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("host received " + intent.getAction() + " " + intent.getExtras());
                received.countDown();
            }
        };
        IntentFilter filter = new IntentFilter("action_register_token");
        filter.addAction(ACTION_NOTIFICATION);
        // doAction addresses its broadcasts to this package, so a receiver that is not exported
        // still gets them.
        app.registerReceiver(host, filter, Context.RECEIVER_NOT_EXPORTED);

        JThirdPlatFormInterface plugin = (JThirdPlatFormInterface)
                Class.forName("cn.jpush.android.thirdpush.huawei.HWPushManager").newInstance();
        System.out.println("isSupport: " + plugin.isSupport(app));
        plugin.register(app);
        System.out.println("getAppId: " + plugin.getAppId(app));
        System.out.println("getToken: " + plugin.getToken(app));
        // Asked twice because each call updates the stored clear flag; per HWPushManagerTest, a
        // fresh store answers false both times.
        System.out.println("isNeedClearToken: " + plugin.isNeedClearToken(app));
        System.out.println("isNeedClearToken: " + plugin.isNeedClearToken(app));
        System.out.println("getRomType: " + plugin.getRomType(app));
        System.out.println("getRomName: " + plugin.getRomName());
        System.out.println("getAppkey: " + plugin.getAppkey(app));
        System.out.println("needSendToMainProcess: " + plugin.needSendToMainProcess());
        HWPushHelper.handleNotificationIntent(app, new RemoteMessage.Notification(
                "intent://open/news?id=42#Intent;scheme=hostapp;package=com.example.hostapp;end", 1001),
                ACTION_NOTIFICATION);

        long deadline = System.currentTimeMillis() + 10000;
        // Registered receivers run on the main looper, which here runs only when idled. Each pass
        // waits 10 ms for the latch and then drains pending main-thread work, until both
        // broadcasts arrive or ten seconds pass. A timeout does not fail the run.
        while (!received.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
