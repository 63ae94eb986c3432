// Stand-in for Huawei's push message: only its notification part, with the intent URI and notify id.
package com.huawei.hms.push;

public class RemoteMessage {

    public static class Notification {
        private final String intentUri;
        private final int notifyId;

        public Notification(String intentUri, int notifyId) {
            this.intentUri = intentUri;
            this.notifyId = notifyId;
        }

        public String getIntentUri() {
            return intentUri;
        }

        public int getNotifyId() {
            return notifyId;
        }
    }
}
