// Stand-in for Huawei's AppGallery Connect config reader: values of the app's
// assets/agconnect-services.json, looked up by a '/'-separated path.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AGConnectServicesConfig {
    private final JSONObject json;

    private AGConnectServicesConfig(JSONObject json) {
        this.json = json;
    }

    /** An app without the file gets an empty config. */
    public static AGConnectServicesConfig fromContext(Context context) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new AGConnectServicesConfig(new JSONObject(out.toString("UTF-8")));
        } catch (IOException e) {
            return new AGConnectServicesConfig(new JSONObject());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("agconnect-services.json is not valid JSON", e);
        }
    }

    /** The text at the path, or null where the path leads nowhere. */
    public String getString(String path) {
        String[] parts = path.split("/");
        JSONObject node = json;
        for (int i = 0; i < parts.length - 1 && node != null; i++) {
            node = node.optJSONObject(parts[i]);
        }
        return node == null || node.isNull(parts[parts.length - 1]) ? null : node.optString(parts[parts.length - 1]);
    }
}
