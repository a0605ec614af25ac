/*
 * Tests the layout binding. Inflating binds each checked view to its layout id, with the root
 * being rootContainer. Binding a root that lacks required views throws a NullPointerException that
 * names the first missing id as package:id/name.
 */
package com.beltabex.display.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.beltabex.display.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsEveryViewOfTheLayout() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context))
        assertSame(binding.root, binding.rootContainer)
        assertEquals(R.id.rootContainer, binding.root.id)
        assertEquals(R.id.btnLogout, binding.btnLogout.id)
        assertEquals(R.id.usernameInput, binding.usernameInput.id)
        assertEquals(R.id.autoStartIconLogin, binding.autoStartIconLogin.id)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        // The root holds only statusText. autoStartIconLogin is reported as missing, so it is the
        // first required view that bind looks up without finding.
        val root = FrameLayout(context)
        root.addView(TextView(context).apply { id = R.id.statusText })
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertEquals("Missing required view with ID: com.beltabex.display:id/autoStartIconLogin", error.message)
    }
}
