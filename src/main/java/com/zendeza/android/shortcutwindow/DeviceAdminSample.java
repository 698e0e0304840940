package com.zendeza.android.shortcutwindow;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component (policy res/xml/device_admin_sample: force-lock). The screen-lock
 * switch asks for it and the shortcut ball's lock button checks it before locking.
 */
public class DeviceAdminSample extends DeviceAdminReceiver {
}
