/*
 * Launches MainActivity when the boot-completed broadcast arrives, but only if an opt-in flag is
 * set. The companion functions read and write that flag in their own private preferences file, and
 * it defaults to off.
 */
package com.beltabex.display

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the display after the device boots, when auto-start is on.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val PREFS_NAME = "beltabex_settings"
        private const val KEY_AUTO_START = "auto_start_on_boot"

        fun isAutoStartEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_START, false)

        fun setAutoStartEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AUTO_START, enabled).apply()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. The flag is read only at boot, so a change takes effect
        // from the next boot.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && isAutoStartEnabled(context)) {
            // A broadcast receiver has no activity task of its own, so starting an activity from
            // its context needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
