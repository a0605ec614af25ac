/*
 * Checks that a boot broadcast starts MainActivity in a new task only once auto-start is on. The
 * first broadcast, sent with the flag at its default, must start nothing.
 */
package com.beltabex.display

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootReceiverTest : AppTestBase() {

    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // nextStartedActivity takes the entry off the queue, so each boot call sees only the start
        // caused by its own broadcast.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootStartsTheDisplayOnlyWhenAutoStartIsOn() {
        assertNull(boot())
        BootReceiver.setAutoStartEnabled(app, true)
        val started = boot()!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
