package rhen.taxiandroid.ngui

import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part: a device always has an ANDROID_ID, Robolectric's is null until set. */
fun startApp(): TaxiApplication {
    val app = RuntimeEnvironment.getApplication() as TaxiApplication
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric")
    return app
}

@RunWith(RobolectricTestRunner::class)
class TaxiApplicationTest {

    @Test
    fun startCreatesLoadedSettingsWithSession() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val settings = startApp().appSettings
        try {
            assertNotNull(settings.session)
            assertTrue(File(settings.fileStorage.dir).isDirectory)
            assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
            assertEquals("http://localhost:80/taxiandroid/", settings.serverBaseUrl)
            assertEquals("localhost", settings.activeServer)
            assertEquals(4, settings.colCount)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
