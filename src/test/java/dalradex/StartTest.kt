package dalradex

import android.app.Activity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = getApplication()

    private fun start(useModel: Boolean = false, name: String? = null): BuildInfo {
        BuildInfo.instance = null
        assertTrue(DalradexClientImpl(app, "key", FeatureFlags(useModel, name)).isInitialized())
        return BuildInfo.instance!!
    }

    @Test
    fun everyClientStartsHooksWindowsOnceAndBuildsInfoByItsRules() {
        val before = buildActivity(Activity::class.java).setup().get()
        start()
        start()
        val after = buildActivity(Activity::class.java).setup().get()
        assertEquals(19, componentCache().size)
        assertEquals(1, getField<List<Any>>(app, "mActivityLifecycleCallbacks").count { it === LifecycleTracker.callbacks })
        assertEquals(setOf(before.window.decorView, after.window.decorView), WindowHooks.attachedViews)

        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("pixel 7")
        assertEquals("Google Pixel 7", start(true, "Lab").deviceName)
        ShadowBuild.setModel("google pixel 7")
        assertEquals("Google pixel 7", start(true).deviceName)
        assertEquals("Lab", start(name = "Lab").deviceName)
        with(start(name = " ")) {
            assertNull(deviceName)
            assertEquals("Sideloaded", installerPackageName)
            assertEquals("googlegooglepixel7_${applicationLabel.lowercase()}_Unknown", buildTag)
        }
    }
}
