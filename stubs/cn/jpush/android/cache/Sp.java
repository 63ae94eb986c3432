// Stand-in for the host push SDK's preference store: named values kept in the app's SharedPreferences.
package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class Sp {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("host_push_sdk", Context.MODE_PRIVATE);
    }

    /** The stored value, or the key's own value when none is stored. */
    public static Object get(Context context, Key key) {
        return prefs(context).getString(key.name, key.value);
    }

    public static void set(Context context, Key[] keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Key key : keys) {
            editor.putString(key.name, key.value);
        }
        editor.commit();
    }
}
