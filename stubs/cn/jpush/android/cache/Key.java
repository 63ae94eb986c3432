// Stand-in for the host push SDK's named preference key: a name with the value to store under it.
package cn.jpush.android.cache;

public class Key {
    final String name;
    String value;

    private Key(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Key ThirdPush_ClearFlag() {
        return new Key("ThirdPush_ClearFlag", "");
    }

    public Key set(String value) {
        this.value = value;
        return this;
    }
}
