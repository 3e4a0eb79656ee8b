package rhen.taxiandroid.system

import android.content.Context
import android.content.ContextWrapper
import android.preference.PreferenceManager
import lime.taxi.driver.id79.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmGPSMeter
import rhen.taxiandroid.ngui.startApp
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {

    private val app = startApp()
    private val settings = app.appSettings

    private fun reloaded() = AppSettings(app)

    /** Settings of the package that reads servers and ports from the user's preferences. */
    private fun rhenSettings(vararg userPrefs: Pair<Int, String>): AppSettings {
        val rhen = object : ContextWrapper(app) {
            override fun getPackageName() = "rhen.taxiandroid.ngui"
        }
        val editor = PreferenceManager.getDefaultSharedPreferences(rhen).edit()
        for ((key, value) in userPrefs) editor.putString(app.getString(key), value)
        editor.commit()
        return AppSettings(rhen)
    }

    @Test
    fun ownPackageTakesServersFromResourcesAndTheRestFromPreferences() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_server1), "other.test")
                .putString(app.getString(R.string.pref_pozyvnoi), "77")
                .putString(app.getString(R.string.pref_colCount), "5")
                .putString(app.getString(R.string.pref_orient), "1")
                .commit()
        val loaded = reloaded()
        assertEquals("localhost", loaded.activeServer)
        assertEquals(77, loaded.callSign)
        assertEquals(5, loaded.colCount)
        assertEquals(1, loaded.orientation)
    }

    @Test
    fun rhenPackageReadsPreferencesAndToastsOnUnparsableValues() {
        val loaded = rhenSettings(R.string.pref_server1 to "main.test", R.string.pref_port1 to "x",
                R.string.pref_pozyvnoi to "y")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Неправильно введён позывной", ShadowToast.getTextOfLatestToast())
        assertEquals("main.test", loaded.activeServer)
        assertEquals(2008, loaded.getActivePort())
    }

    @Test
    fun activeServerSwitchesToTheBackupAndBack() {
        val loaded = rhenSettings(R.string.pref_server1 to "main.test", R.string.pref_server2 to "backup.test",
                R.string.pref_port1 to "2008", R.string.pref_port2 to "2009")
        assertEquals("main.test", loaded.activeServer)
        assertEquals(2008, loaded.getActivePort())
        assertEquals("backup.test", loaded.activeServer)
        assertEquals(2009, loaded.getActivePort())
        assertEquals("main.test", loaded.activeServer)
    }

    @Test
    fun activeServerStaysOnServer1WithoutServer2() {
        val loaded = rhenSettings(R.string.pref_server1 to "main.test", R.string.pref_server2 to "")
        assertEquals("main.test", loaded.activeServer)
        assertEquals("main.test", loaded.activeServer)
    }

    @Test
    fun authorizedUrlPutsCallSignAndSessionKeyAfterTheScheme() {
        settings.saveCallSign(12)
        settings.sessionKey = "key"
        settings.urlTemplate = "https://host.test/orders"
        assertEquals("https://12:key@host.test/orders", settings.authorizedUrl)
    }

    @Test
    fun credentialsAreKeptAcrossReloadUntilCleared() {
        settings.saveCallSign(42)
        settings.savePassword("secret")
        assertEquals(42, reloaded().callSign)
        assertEquals("secret", reloaded().password)
        settings.clearCredentials()
        assertEquals(0, reloaded().callSign)
        assertEquals("", reloaded().password)
    }

    @Test
    fun notSaveEkipKeepsCredentialsInMemoryOnly() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_notSaveEkip), true).commit()
        val loaded = reloaded()
        loaded.saveCallSign(42)
        loaded.savePassword("secret")
        assertEquals(42, loaded.callSign)
        assertEquals(0, reloaded().callSign)
        assertNotEquals("secret", reloaded().password)
    }

    @Test
    fun passwordStoredAsIntIsReadAndSavedBackAsString() {
        val prefs = app.getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("password", 1234).commit()
        assertEquals("1234", reloaded().password)
        assertEquals("1234", prefs.getString("password", null))
    }

    @Test
    fun registerDataIsKeptUntilANewSessionKey() {
        assertNull(settings.registerData)
        val data = RegisterData(42, "secret")
        settings.saveRegisterData(data)
        assertEquals(data, reloaded().registerData)
        RegisterDataHolder.registerData = data
        settings.sessionKey = "new"
        assertNull(RegisterDataHolder.registerData)
        assertNull(reloaded().registerData)
    }

    @Test
    fun incompatibleProgramsSkipBlankPackagesAndDefaultTheDescription() {
        settings.setIncompatiblePrograms("a.b|Maps; |Blank;c.d;")
        val entries = settings.parseIncompatiblePrograms().map { it.getName() to it.getDescription() }
        assertEquals(listOf("a.b" to "Maps", "c.d" to "(не указано)"), entries)
    }

    @Test
    fun districtsPickTheDefaultAndNameById() {
        settings.setDistricts(listOf(District(1, "Центр", false), District(2, "Север", true)))
        assertEquals(2, settings.currentDistrict.id)
        assertEquals("Центр", settings.getDistrictName(1))
        assertEquals("Не определен", settings.getDistrictName(9))
    }

    @Test
    fun themeModeChangesTheThemeAndRefreshesTheSession() {
        val refreshed = ArrayList<Session.ClientState>()
        settings.session!!.listeners.add { refreshed.add(it) }
        settings.setThemeMode("night")
        assertTrue(refreshed.isNotEmpty())
        val loaded = reloaded()
        assertEquals("night", loaded.getThemeMode())
        assertFalse(loaded.isDayTheme())
        assertEquals(Int.MIN_VALUE, loaded.themeIndex)
    }

    @Test
    fun autoThemeFollowsTheSunOnlyOnTheNamedScreens() {
        settings.setThemeMode("auto")
        // Moscow on 2024-06-21 at 12:00 and 23:00 GMT
        val noon = GPSPointRecord(55.75, 37.62, 1718971200000L)
        val night = GPSPointRecord(55.75, 37.62, 1719010800000L)
        settings.currentActivityName = "other"
        settings.updateTheme(night)
        assertTrue(settings.isDayTheme())
        settings.currentActivityName = frmGPSMeter::class.java.name
        settings.updateTheme(night)
        assertFalse(settings.isDayTheme())
        settings.updateTheme(noon)
        assertTrue(settings.isDayTheme())
    }

    @Test
    fun licenseIsPendingUntilAccepted() {
        assertTrue(settings.isLicensePending())
        settings.setLicenseAccepted(true)
        assertFalse(reloaded().isLicensePending())
    }

    @Test
    fun storedChoicesAreKeptAcrossNewSettings() {
        settings.setMapAppPackage("maps.app")
        settings.setSoundFree(false)
        settings.markBreakingNewsViewed(7)
        settings.saveBoolean("flag", true)
        settings.tripToken = "trip"
        settings.restartTaxometer = true
        settings.lastCompletedOrder = 5
        val loaded = reloaded()
        assertEquals("maps.app", loaded.getMapAppPackage())
        assertFalse(loaded.isSoundFree())
        assertTrue(loaded.isBreakingNewsViewed(7))
        assertTrue(loaded.getStoredBoolean("flag"))
        assertEquals("trip", loaded.tripToken)
        assertTrue(loaded.restartTaxometer)
        assertEquals(5, loaded.lastCompletedOrder)
    }

    @Test
    fun setTariffsReplacesTheList() {
        settings.setTariffs(listOf(TaxometrTariff(), TaxometrTariff()))
        val tariff = TaxometrTariff()
        settings.setTariffs(listOf(tariff))
        assertEquals(listOf(tariff), settings.tariffs)
    }

    @Test
    fun fullVersionAddsTheBuildNumber() {
        settings.buildNumber = 12
        assertEquals("5.0.39.12", settings.getFullVersion())
    }

    @Test
    fun uncaughtExceptionIsLoggedAndReachesTheHandlerInForceBefore() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val caught = ArrayList<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> caught.add(e) }
            reloaded()
            reloaded()
            val crash = RuntimeException("crash")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), caught)
            assertTrue(ShadowLog.getLogsForTag("r*.t*.s*.CrashHandler").any { it.msg.contains("crash") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
