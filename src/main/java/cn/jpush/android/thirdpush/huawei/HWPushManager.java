/*
 * Plugs the Huawei push helper into the host SDK's third-party platform interface, passing most
 * calls through to HWPushHelper and returning fixed values for the ROM name, app key label and
 * main-process flag.
 */
package cn.jpush.android.thirdpush.huawei;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;

public class HWPushManager extends JThirdPlatFormInterface {

    @Override
    public void init(Context context) {
        HWPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // Passing true makes the background token fetch also report the token through sendToken;
        // the return value is always null.
        return HWPushHelper.getToken(context,true);
    }

    @Override
    public boolean isSupport(Context context) {
        return HWPushHelper.isSupport(context);
    }

    @Override
    public void clearNotification(Context context, int platformID) {
    }

    @Override
    public byte getRomType(Context context) {
        return HWPushHelper.getRomType(context);
    }

    @Override
    public void register(Context context) {
        HWPushHelper.register(context);
    }

    @Override
    public String getRomName() {
        return "huawei";
    }

    @Override
    public String getAppkey(Context context) {
        // A fixed label, not a key read from the app.
        return "huawei_appkey";
    }

    @Override
    public String getAppId(Context context){
        return HWPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return HWPushHelper.isNeedClearToken(context);
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }
}
