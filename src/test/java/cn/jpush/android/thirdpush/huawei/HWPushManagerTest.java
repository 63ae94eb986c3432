/*
 * Checks the Huawei plug-in through the host interface under Robolectric, loading HWPushManager by
 * name as a host does. HWPushHelper caches its support check and app id in static fields, so setUp
 * clears them by reflection before each test, and supportOn clears the check before each try.
 * Device traits are faked with shadows, and withoutJson hides the JSON config. Results are read as
 * broadcasts recorded by the shadow application; broadcasts() first waits out the host executor
 * for the ones sent asynchronously.
 */
package cn.jpush.android.thirdpush.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;

import com.example.hostapp.AppPushService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HWPushManagerTest {
    private Application app;
    private JThirdPlatFormInterface manager;

    @Before
    public void setUp() throws Exception {
        // HWPushHelper keeps its device check and app id for the whole process: start each test anew.
        setStatic("initialized", false);
        setStatic("appId", "");
        app = RuntimeEnvironment.getApplication();
        manager = (JThirdPlatFormInterface) Class.forName("cn.jpush.android.thirdpush.huawei.HWPushManager").newInstance();
    }

    /**
     * Writes a private static field of HWPushHelper; if the field is renamed, every test fails
     * with NoSuchFieldException.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = HWPushHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Installs or removes the HMS Core package on every call because the package manager keeps it
     * between calls within one test. Clearing initialized makes isSupport check again.
     */
    private boolean supportOn(String manufacturer, String emui, boolean hmsCore) throws Exception {
        setStatic("initialized", false);
        ShadowBuild.setManufacturer(manufacturer);
        ShadowSystemProperties.override("ro.build.version.emui", emui);
        if (hmsCore) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.huawei.hwid";
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage("com.huawei.hwid");
        }
        return manager.isSupport(app);
    }

    private Bundle metaData() {
        // This is the bundle the shadow package manager serves, so removing a key here changes
        // later meta-data reads such as JCoreHelper.getAppKey.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The app as it would be without assets/agconnect-services.json. */
    private Context withoutJson() {
        // System resources lack the app's asset files, so AGConnectServicesConfig.fromContext gets
        // an IOException and uses an empty config; every other call still goes to the app.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
    }

    /** Waits until the host's executor has run what was handed to it, then returns the broadcasts. */
    private List<Intent> broadcasts() throws Exception {
        // The host executor is single-threaded, so this marker runs only after every job submitted
        // before it; the await fails the test after 10 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        JCoreHelper.futureExecutor(app, new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void identity() {
        assertEquals("huawei", manager.getRomName());
        // Type 2 is also the platform byte the plug-in puts in its broadcasts.
        assertEquals(2, manager.getRomType(app));
        assertEquals("huawei_appkey", manager.getAppkey(app));
        assertTrue(manager.needSendToMainProcess());
    }

    @Test
    public void supportIsCheckedOncePerProcess() throws Exception {
        assertTrue(supportOn("HUAWEI", "EmotionUI_4.1", true));
        // After one true answer the cached result holds: neither a samsung manufacturer nor a
        // register call changes it.
        ShadowBuild.setManufacturer("samsung");
        manager.register(app);
        assertTrue(manager.isSupport(app));
    }

    @Test
    public void supportNeedsHuaweiOrHonorEmui41HmsCoreAndPushService() throws Exception {
        // Per these cases, support needs a manufacturer of huawei or honor in any letter case,
        // EMUI above 4.0 (an empty property fails), HMS Core installed, and the app's
        // HmsMessageService subclass enabled.
        assertTrue(supportOn("honor", "EmotionUI_10.0", true));
        assertFalse(supportOn("samsung", "EmotionUI_10.0", true));
        assertFalse(supportOn("HUAWEI", "EmotionUI_4.0", true));
        assertFalse(supportOn("HUAWEI", "", true));
        assertFalse(supportOn("HUAWEI", "EmotionUI_10.0", false));
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, AppPushService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(supportOn("HUAWEI", "EmotionUI_10.0", true));
    }

    @Test
    public void appIdComesFromJsonElseFromMetaDataWithoutPrefix() throws Exception {
        // With the app's agconnect-services.json the id is 100000001; without the file it comes
        // from the meta-data com.huawei.hms.client.appid.
        assertEquals("100000001", manager.getAppId(app));
        // Cleared so that the id cached by the line above is not returned again.
        setStatic("appId", "");
        assertEquals("100000002", manager.getAppId(withoutJson()));
    }

    @Test
    public void tokenIsReportedToTheHost() throws Exception {
        // getToken answers null at once; the token arrives later as a broadcast, computed by
        // HmsInstanceId from app id 100000001 and scope HCM.
        assertNull(manager.getToken(app));
        List<Intent> sent = broadcasts();
        assertEquals(1, sent.size());
        assertEquals("action_register_token", sent.get(0).getAction());
        assertEquals(HmsInstanceId.getInstance(app).getToken("100000001", "HCM"), sent.get(0).getStringExtra("token"));
        assertEquals(2, sent.get(0).getByteExtra("platform", (byte) 0));
    }

    @Test
    public void noTokenIsReportedWithoutAppId() throws Exception {
        // With no JSON and no meta-data id there is no app id, so no token broadcast is sent.
        metaData().remove("com.huawei.hms.client.appid");
        manager.getToken(withoutJson());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void clearFlag() throws Exception {
        // An empty store answers false twice. A stored flag that does not match answers true once
        // and then false, so the call replaces the flag. With APP_KEY removed from the meta-data,
        // even a mismatched flag answers false.
        assertFalse(manager.isNeedClearToken(app));
        assertFalse(manager.isNeedClearToken(app));
        Sp.set(app, new Key[]{Key.ThirdPush_ClearFlag().set("flag of another app key")});
        assertTrue(manager.isNeedClearToken(app));
        assertFalse(manager.isNeedClearToken(app));
        metaData().remove("APP_KEY");
        Sp.set(app, new Key[]{Key.ThirdPush_ClearFlag().set("flag of another app key")});
        assertFalse(manager.isNeedClearToken(app));
    }

    @Test
    public void notificationDataIsForwarded() throws Exception {
        HWPushHelper.handleNotificationIntent(app, new RemoteMessage.Notification(
                "intent://open?id=42#Intent;scheme=hostapp;end", 7), "action_notification_click");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("action_notification_click", sent.get(0).getAction());
        assertEquals("hostapp://open?id=42", sent.get(0).getStringExtra("data"));
        assertEquals(7, sent.get(0).getIntExtra("noti_id", 0));
        assertEquals(2, sent.get(0).getByteExtra("platform", (byte) 0));
    }

    @Test
    public void notificationWithoutDataIsNotForwarded() {
        // None of these sends anything: a null notification, an empty action, an empty URI, and a
        // URI that parses to an intent without data.
        HWPushHelper.handleNotificationIntent(app, null, "action_notification_click");
        HWPushHelper.handleNotificationIntent(app, new RemoteMessage.Notification("intent://open?id=42#Intent;scheme=hostapp;end", 7), "");
        HWPushHelper.handleNotificationIntent(app, new RemoteMessage.Notification("", 7), "action_notification_click");
        HWPushHelper.handleNotificationIntent(app, new RemoteMessage.Notification(
                "#Intent;action=android.intent.action.VIEW;end", 7), "action_notification_click");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
