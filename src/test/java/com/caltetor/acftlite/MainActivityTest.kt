/*
 * Checks MainActivity's launch and back behaviour under Robolectric. The back test fakes the
 * platform level by writing Build.VERSION.SDK_INT through reflection. The @After hook writes it
 * back to VANILLA_ICE_CREAM so that later tests see the usual value.
 */
package com.caltetor.acftlite

import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun restoreSdkInt() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }

    @Test
    fun launchAppliesAppThemeAndLoadsMainComponent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("AppTheme", activity.resources.getResourceEntryName(activity.themeResId))
        val textColor = TypedValue()
        assertTrue(activity.theme.resolveAttribute(android.R.attr.textColor, textColor, true))
        // The theme's textColor must resolve to opaque black as an ARGB int.
        assertEquals(Color.BLACK, textColor.data)
        // The first child of the content frame carries the loaded component's name as its tag.
        assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    }

    @Test
    fun backMovesTaskToBackOnApi30AndBelowElseGoesBack() {
        // On API 30 (R), back moves the task to the background and the activity stays alive.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val oldActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        oldActivity.onBackPressed()
        assertTrue(shadowOf(oldActivity).isTaskMovedToBack)
        assertFalse(oldActivity.isFinishing)

        // On API 31 (S), back finishes the activity instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        assertTrue(activity.isFinishing)
    }
}
