package com.dorlerix.hiddeneye

import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithToolbarAsActionBarAndOptionsMenu() {
        val activity = launch()
        assertTrue(activity.application is HiddenApp)
        val toolbar = activity.findViewById<Toolbar>(R.id.mtb)
        assertEquals("This is toolbar.", activity.supportActionBar!!.title)
        assertEquals("This is toolbar.", toolbar.title)
        assertEquals(3, toolbar.menu.size())
    }
}
