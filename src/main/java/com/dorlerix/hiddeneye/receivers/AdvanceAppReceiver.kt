/*
 * Mirrors device-admin activation into the UNINSTALL_PROTECTION preference: onEnabled writes true
 * and onDisabled writes false, each through SharedPrefs.
 */
package com.dorlerix.hiddeneye.receivers

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

import com.dorlerix.hiddeneye.utils.SharedPrefs

class AdvanceAppReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) =
        SharedPrefs.setBooleanPreference(context, SharedPrefs.UNINSTALL_PROTECTION, true)

    override fun onDisabled(context: Context, intent: Intent) =
        SharedPrefs.setBooleanPreference(context, SharedPrefs.UNINSTALL_PROTECTION, false)
}
