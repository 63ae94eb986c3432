package com.example.hostapp;

import com.huawei.hms.push.HmsMessageService;

/** The example app's own push service, which the plug-in looks for in the manifest. */
public class AppPushService extends HmsMessageService {
}
