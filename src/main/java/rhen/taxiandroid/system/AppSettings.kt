/*
 * Holds the driver app's connection, login, theme, district and display settings together with
 * many runtime flags in one object. Construction creates the files directory, installs a crash
 * handler and then loads values from two preference stores: the default shared preferences, which
 * hold user-entered settings such as servers, ports and call sign, and a private named store for
 * password, theme, map app and similar values. Setters and save methods write back through one
 * shared editor, either with commit or with apply. The server getter flips between primary and
 * backup on every read, so getActivePort and authorizedUrl depend on when it was last called.
 */
package rhen.taxiandroid.system

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.Toast
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import lime.taxi.driver.id79.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmBlockByState
import rhen.taxiandroid.ngui.frmGPSMeter
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData

/**
 * Initialisers and init blocks run in declaration order, so the directory is created before
 * fileStorage is built, and loadSettings runs only after every field above it has its initial
 * value.
 */
class AppSettings(private val context: Context) {
    var currentActivityName = ""

    /**
     * Private store, separate from the default preferences that loadSettings reads server and call
     * sign values from; the single editor below is reused by every write to it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val prefsEditor: SharedPreferences.Editor = prefs.edit()

    private var server1: String = ""
    private var port1: Int = 2008
    private var server2: String = ""
    private var port2: Int = 2008
    private var portUpdate: Int = 80
    var callSignId: Int = 123
        private set
    lateinit var password: String
    /**
     * Only an assignment triggers this setter, not the initial value, so the reset below happens
     * whenever a new key is set while registration data is loaded.
     */
    var sessionKey: String = ""
        set(sessionKey) {
            // В этом случае надо очистить данные о регистрации - они не действительны
            field = sessionKey
            // Clears both the holder and the stored copy; saveRegisterData(null) stores the JSON
            // text "null", which loads back as null.
            if (registerData != null) {
                RegisterDataHolder.clean()
                saveRegisterData(null)
            }
        }
    private var notSaveEkip: Boolean = false
    var rowCount: Int = 4
        private set
    var colCount: Int = 4
        private set
    private lateinit var themeMode: String
    private lateinit var currentTheme: String
    /**
     * Whole hours from the raw offset by integer division, e.g. 10800000 ms gives 3, and a +5:30
     * zone (19800000 ms) truncates to 5; daylight saving is not included.
     */
    var timezoneOffset: Int = TimeZone.getDefault().rawOffset / 3600000

    val tariffs = ArrayList<TaxometrTariff>()

    private var soundFree = true
    var selectedIndex = -1
    var deviceAddress = ""
    var orderCount = 0
    var pageIndex = 0
    var sectorId: Int = 0
    var zoneCode = 0
    var currentOrderId = 0
    var queuePosition = 0
    var stoyanId = 0
    var freeOrderCount = 0

    var ready = false
    var clientRegistered = false
    var networkActive = false
    var autoStart = false
    var connected = false
    var gpsEnabled = false
    var blockedByAdmin = false
    var tariffConfirmed = false
    var dataSending = false
    var sharedStateUpdated = false
    var tariffChanged = false
    var debugMode = false
    var autoClose: Boolean = false
    var isConnectedFlag = false
    var shiftOpen = false
    var orderInProgress = false

    var activeCall: CallSignCredentials? = null
    var orientation = 0

    var buildNumber = 0

    val shortTimeout = 5000L
    val requestTimeout = 15000L
    val pollInterval = 60000L
    val gpsTimeout = 20000L
    val connectTimeout = 25000L

    val breakingNewsIds = ArrayList<Int>()

    var stateNames: Array<String> = arrayOf("Да", "Нет", "Стою ниже", "Стою выше", "Стою у шлагбаума",
            "Подъезжаю", "Закройте смену", "Задерживаюсь", "Уточните адрес", "Подъехать со двора?",
            "Неправильная стоянка", "Другое")

    /**
     * filesDirPath is a getter with no backing field, so it can be read here even though it is
     * declared further down; the value ends with a slash.
     */
    val storageDir = filesDirPath

    //Имена пакетов несовместимых программ
    private var incompatiblePrograms: String = ""

    private val schemeSeparator = "//"
    var urlTemplate = ""
    var firstRun = true
    var statusMessage: String = ""

    private var districts: List<District> = ArrayList()

    private val logger: Logger = LoggerFactory.getLogger(AppSettings::class.java)

    /**
     * Read once at construction and never refreshed.
     */
    val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Sentinel compared by identity in selectDefaultDistrict; while currentDistrict is this exact
     * object, a default may still replace it.
     */
    private val unknownDistrict = District(-1, "Неизвестно", false)
    var currentDistrict = unknownDistrict

    // Переключение между основным и резервным сервером
    private var useBackupServer = true

    private val sunCalculator = SunCalculator()

    val versionName: String = "5.0.39"

    var extraInfo: String? = null

    var session: Session? = null

    var registerData: RegisterData? = null
        private set

    //Выбранное пользователем картографическое приложение
    private var mapAppPackage: String? = null

    /**
     * Each assignment, including the one in loadSettings, writes the value back asynchronously
     * with apply.
     */
    var restartTaxometer = false
        set(value) {
            field = value
            prefsEditor.putBoolean(context.resources.getString(R.string.pref_is_not_restart_taxometer), value)
            prefsEditor.apply()
        }

    /**
     * Persisted like restartTaxometer, so reloading settings writes the same value back.
     */
    var lastCompletedOrder = 0
        set(value) {
            field = value
            prefsEditor.putInt(context.resources.getString(R.string.pref_idx_last_completed_order), value)
            prefsEditor.apply()
        }

    /**
     * Must run before fileStorage is created so its directory exists.
     */
    init {
        File(storageDir).mkdirs()
    }

    val fileStorage: FileStorage = FileStorage(storageDir)

    /**
     * Runs after fileStorage exists; loadSettings may show toasts, so construction needs a context
     * that can display them.
     */
    init {
        installCrashHandler()
        loadSettings()
    }

    // Здесь мы извлекаем список пар ИМЯ-НАЗВАНИЕ и возвращаем его
    fun parseIncompatiblePrograms(): Collection<PackageEntry> {
        // Entries are separated by ';' and each entry is name|description; e.g. "a.b|App;c.d;"
        // gives (a.b, App) and (c.d, "(не указано)"), and an entry whose name trims to empty is
        // skipped.
        val res = ArrayList<PackageEntry>()
        if (!incompatiblePrograms.isEmpty()) {
            // dropLastWhile removes only trailing empty pieces; empty pieces in the middle still
            // reach the loop and are skipped because their name is empty.
            val lines = incompatiblePrograms.split("\\;".toRegex()).dropLastWhile { it.isEmpty() }
            for (line in lines) {
                val columns = line.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                if (columns.isEmpty()) continue
                val pkgName = columns[0].trim { it <= ' ' }
                if (pkgName.isEmpty()) continue
                val pkgDescr = if (columns.size >= 2) columns[1].trim { it <= ' ' } else "(не указано)"
                res.add(PackageEntry(pkgName, pkgDescr))
            }

        }
        return res
    }

    fun setIncompatiblePrograms(incompatiblePrgs: String) {
        incompatiblePrograms = incompatiblePrgs
    }

    /**
     * Reflects the flag left by the last read of activeServer, so read the server first and then
     * the port to get a matching pair.
     */
    fun getActivePort(): Int {
        return if (useBackupServer) port2 else port1
    }

    /**
     * Immutable name and description pair produced by parseIncompatiblePrograms.
     */
    class PackageEntry(pkgName: String, pkgDescr: String) {

        private val name = pkgName
        private val description = pkgDescr

        fun getName(): String {
            return name
        }

        fun getDescription(): String {
            return description
        }

    }

    fun getDistricts(): List<District> {
        return districts
    }

    /**
     * Replaces the list reference without copying; a district the user already picked is kept even
     * if it is missing from the new list.
     */
    fun setDistricts(availableDistrictsList: List<District>) {
        districts = availableDistrictsList
        selectDefaultDistrict()
    }


    /**
     * The first district marked default wins; if none is marked, currentDistrict stays the unknown
     * sentinel.
     */
    private fun selectDefaultDistrict() {
        // Найти и назначить округ по умолчанию если текущий районт НЕ выбран
        if (currentDistrict === unknownDistrict) {
            for (district in districts) {
                if (district.isDefault) {
                    currentDistrict = district
                    break
                }
            }
        }
    }

    private val filesDirPath: String
        get() = "${context.filesDir}/"

    fun getFullVersion(): String {
        return versionName + "." + buildNumber
    }

    val callSign: Int
        get() = callSignId

    // При каждом вызове переключается на другой сервер; без резервного сервера остаётся на основном
    val activeServer: String
        get() {
            // Every read changes state. Since the flag starts true, the first read flips it to
            // false and returns server1, and the next returns server2. When server2 is empty and
            // the primary is active, the flag is forced to true first so the flip lands back on
            // false, giving server1 on every read.
            if (!useBackupServer && server2 == "") {
                useBackupServer = true
            }
            useBackupServer = !useBackupServer
            return if (useBackupServer) {
                server2
            } else {
                server1
            }

        }

    // Вставляет позывной и ключ сессии в адрес сразу после "//"
    val authorizedUrl: String
        get() {
            val index = urlTemplate.indexOf(schemeSeparator) + schemeSeparator.length
            return urlTemplate.substring(0, index) + callSignId + ':' + sessionKey + '@' + urlTemplate.substring(index)
        }

    private fun installCrashHandler() {
        // The handler is prepared before it becomes the default for all threads.
        CrashHandler.prepare()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.createHandler())
    }

    /**
     * Can be called again after construction; fields whose value fails to parse keep their current
     * value, such as 2008 for the ports on first load, and a toast is shown.
     */
    fun loadSettings() {
        val resources = context.resources
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // Only the package named in isRhenApp lets the user override servers and ports; every
        // other build takes them from resources.
        if (isRhenApp(context)) {
            server1 = settings.getString(
                    resources.getString(R.string.pref_server1),
                    resources.getString(R.string.server1)
            )!!
            server2 = settings.getString(
                    resources.getString(R.string.pref_server2),
                    resources.getString(R.string.server2)
            )!!
            try {
                port1 = Integer.parseInt(
                        settings.getString(
                                resources.getString(R.string.pref_port1),
                                resources.getString(R.string.port1)
                        )!!
                )
            } catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт 1", Toast.LENGTH_LONG).show()
            }
            try {
                port2 = Integer.parseInt(
                        settings.getString(
                                resources.getString(R.string.pref_port2), resources.getString(R.string.port2)
                        )!!
                )
            } catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт 2", Toast.LENGTH_LONG).show()
            }
            try {
                portUpdate = Integer.parseInt(
                        settings.getString(
                                resources.getString(R.string.pref_portupd),
                                resources.getString(R.string.portupd)
                        )!!
                )
            } catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт обновления", Toast.LENGTH_LONG).show()
            }

        } else {
            // Values come only from resources here, and unlike the branch above, parse errors in
            // this block are not caught.
            server1 = resources.getString(R.string.server1)
            server2 = resources.getString(R.string.server2)
            port1 = Integer.parseInt(resources.getString(R.string.port1))
            port2 = Integer.parseInt(resources.getString(R.string.port2))
            portUpdate = Integer.parseInt(resources.getString(R.string.portupd))

        }

        try {
            val callSignStr = settings.getString(
                    resources.getString(R.string.pref_pozyvnoi),
                    resources.getString(R.string.pozyvnoi)
            )!!

            // Goes through applyCallSignInternal so CallSignHolder is updated as well as the
            // field.
            applyCallSignInternal(Integer.parseInt(callSignStr))
        } catch (e: Exception) {
            Toast.makeText(context, "Неправильно введён позывной", Toast.LENGTH_LONG).show()
        }

        try {
            colCount = Integer.parseInt(
                    settings.getString(
                            resources.getString(R.string.pref_colCount),
                            resources.getString(R.string.colCount)
                    )!!
            )
        } catch (e: Exception) {
            Toast.makeText(context, "Неправильное кол-во столбцов", Toast.LENGTH_LONG).show()
        }

        try {
            rowCount = Integer.parseInt(
                    settings.getString(
                            resources.getString(R.string.pref_rowCount),
                            resources.getString(R.string.rowCount)
                    )!!
            )
        } catch (e: Exception) {
            Toast.makeText(context, "Неправильное кол-во строк", Toast.LENGTH_LONG).show()
        }

        try {
            // Any failure, including a stored non-number, resets orientation to 0.
            val orientationStr = settings.getString(resources.getString(R.string.pref_orient), Integer.toString(0))!!
            orientation = Integer.parseInt(orientationStr)
        } catch (t: Throwable) {
            orientation = 0
        }

        // Читаем/задаём пароль
        var defpass = "" + prefs.getInt("deviceId", 0)
        // A missing or zero deviceId leads to a random int; it becomes the password only when none
        // is stored yet.
        if ("0" == defpass) {
            val random = SecureRandom()
            defpass = random.nextInt().toString()
        }
        try {
            // A password stored as an int makes getString throw ClassCastException; the catch
            // reads it as an int and stores it again as a string.
            password = prefs.getString("password", defpass)!!
        } catch (e: ClassCastException) {
            password = "" + prefs.getInt("password", Integer.parseInt(defpass))
            // savePassword checks notSaveEkip, which is loaded only further down, so on first
            // construction this save uses the initial false value.
            savePassword(password)
        }


        themeMode = prefs.getString("currThemeMode", "day")!!
        currentTheme = prefs.getString("currTheme", "day")!!
        mapAppPackage = prefs.getString("choosedMapAppsPackageName", null)
        soundFree = prefs.getBoolean("soundFreeOrder", true)

        notSaveEkip = settings.getBoolean(resources.getString(R.string.pref_notSaveEkip), false)
        // Goes through the setter, so the loaded value is written straight back to the store.
        restartTaxometer = prefs.getBoolean(resources.getString(R.string.pref_is_not_restart_taxometer), false)

        lastCompletedOrder = prefs.getInt(context.resources.getString(R.string.pref_idx_last_completed_order), 0)

        // Any in-memory credentials are discarded on every reload.
        activeCall = null

        try {
            val objectMapper = ObjectMapper()
            objectMapper.registerModule(KotlinModule())

            // Any exception from parsing leaves registerData null.
            registerData = objectMapper.readValue(prefs.getString(context.getString(R.string.pref_register_data), null), RegisterData::class.java)
        } catch (e: Exception) {
            registerData = null
        }

    }

    /**
     * The field is always updated; it is persisted only when notSaveEkip is false, and commit
     * writes it synchronously.
     */
    fun savePassword(password: String) {
        this.password = password
        if (!notSaveEkip) {
            prefsEditor.putString("password", password)
            prefsEditor.commit()
        }
    }

    /**
     * Written as a string into the default preferences, the same store and key loadSettings reads
     * the call sign from.
     */
    fun saveCallSign(callSignId: Int) {
        applyCallSignInternal(callSignId)
        if (!notSaveEkip) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val prefsEditor = prefs.edit()

            prefsEditor.putString(
                    context.resources.getString(R.string.pref_pozyvnoi),
                    Integer.toString(callSignId)
            )
            prefsEditor.commit()
        }
    }

    /**
     * Call sign 0 and an empty password; as with both save methods, they are persisted only when
     * notSaveEkip is false.
     */
    fun clearCredentials() {
        saveCallSign(0)
        savePassword("")
    }

    /**
     * The field is replaced before serialising; if serialising throws, the stored value stays as
     * it was while the in-memory value is already the new one.
     */
    fun saveRegisterData(registerData: RegisterData?) {
        val objectMapper = ObjectMapper()
        objectMapper.registerModule(KotlinModule())

        this.registerData = registerData

        try {
            val value = objectMapper.writeValueAsString(registerData)

            prefsEditor.putString(context.resources.getString(R.string.pref_register_data), value)
            prefsEditor.commit()
        } catch (e: Exception) {

        }
    }

    /**
     * Keeps the field and CallSignHolder in step; both loadSettings and saveCallSign go through
     * here.
     */
    private fun applyCallSignInternal(callSignId: Int) {
        this.callSignId = callSignId
        CallSignHolder.update(context, callSignId)
    }

    /**
     * Needs a non-null session: the theme is persisted first and then the session is refreshed,
     * and a null session throws at the !! after the write.
     */
    private fun applyTheme(theme: String) {
        currentTheme = theme
        prefsEditor.putString("currTheme", theme)
        prefsEditor.commit()
        session!!.let {
            logger.debug(
                    "CatchError 2 OldState = " + it.clientState.state +
                    ",OldSubState = " + it.clientState.subState
            )
            it.refresh()
        }
    }


    /**
     * Fixed modes "day" and "night" are used as they are. Any other mode picks day only when the
     * point's GPS time lies strictly between that date's sunrise and sunset computed in GMT, so
     * the exact sunrise instant counts as night. With a null point in that mode the theme stays as
     * it is.
     */
    fun updateTheme(point: GPSPointRecord?) {
        logger.debug("calcCurrTheme currThemeMode=$themeMode")
        var newTheme = currentTheme
        if (themeMode == "day") {
            newTheme = themeMode
        } else if (themeMode == "night") {
            newTheme = themeMode
        } else if (point != null) {
            val d = Date(point.gpsTime)
            logger.debug("calcCurrTheme point = " + point +
                    " d.GMT=" + d.toGMTString() + " point.getGPSTime()=" + point.gpsTime
            )
            val sunRise = sunCalculator.getSunrise(point.latitude, point.longitude, d,
                TimeZone.getTimeZone("GMT")
            )
            val sunset = sunCalculator.getSunset(point.latitude, point.longitude, d,
                     TimeZone.getTimeZone("GMT")
            )
            logger.debug("calcCurrTheme GMT sunRise:" + sunRise!!.toGMTString() + " sunset:" + sunset!!.toGMTString())
            logger.debug("calcCurrTheme millis sunRise:" + sunRise.time + " sunset:" + sunset.time)
            if (point.gpsTime > sunRise.time && point.gpsTime < sunset.time) {
                logger.debug("calcCurrTheme day")
                newTheme = "day"
            } else {
                logger.debug("calcCurrTheme night")
                newTheme = "night"
            }
        }
        // A change is applied at once when no point is given; with a point it is applied only
        // while one of the three listed screens is current, so other screens keep the old theme.
        if (currentTheme != newTheme) {
            // Обновляем тему блок экраны если точка не задана или если находимся на экранах...
            if (point == null) {
                applyTheme(newTheme)
            } else {
                if (currentActivityName == frmStoyanList::class.java.name
                        || currentActivityName == frmBlockByState::class.java.name
                        || currentActivityName == frmGPSMeter::class.java.name) {
                    applyTheme(newTheme)
                }
            }
        }
    }

    fun isDayTheme(): Boolean {
        return currentTheme == "day"
    }

    fun getThemeMode(): String {
        return themeMode
    }

    /**
     * Persists the mode, then updateTheme(null) applies a fixed mode immediately; if the theme
     * changed, the session is refreshed there and again below, and a null session throws.
     */
    fun setThemeMode(newThemeMode: String) {
        themeMode = newThemeMode
        prefsEditor.putString("currThemeMode", themeMode)
        prefsEditor.commit()
        updateTheme(null)
        session!!.let {
            logger.debug("CatchError 1 OldState = " + it.clientState.state + ",OldSubState = " + it.clientState.subState)
            it.refresh()
        }
    }

    /**
     * 0 for the day theme, Int.MIN_VALUE for any other.
     */
    val themeIndex: Int
        get() {
            return if (currentTheme == "day") {
                0
            } else {
                NO_THEME_INDEX
            }
        }

    /**
     * No cached field: each read goes to the store and returns "" when nothing is saved, and
     * writes use apply.
     */
    var tripToken: String
        get() = prefs.getString(context.resources.getString(R.string.tripuuid), "")!!
        set(tripToken) {
            prefsEditor.putString(context.resources.getString(R.string.tripuuid), tripToken)
            prefsEditor.apply()
        }

    /**
     * Always built from the primary server and the update port, whatever activeServer last
     * returned.
     */
    val serverBaseUrl: String
        get() = "http://$server1:$portUpdate/taxiandroid/"

    fun getStoredBoolean(id: String): Boolean {
        return prefs.getBoolean(id, false)
    }

    fun saveBoolean(id: String, value: Boolean) {
        prefsEditor.putBoolean(id, value)
        prefsEditor.apply()
    }


    /**
     * Pending only when the agreement has not been accepted and the agreement URL resource is
     * non-empty.
     */
    fun isLicensePending(): Boolean {
        val accepted = prefs.getBoolean("acceptedLicenseAgreement", false)
        val licenseAggrement = context.getString(R.string.license_agreement_url)
        return !accepted && "" != licenseAggrement
    }

    fun setLicenseAccepted(accepted: Boolean) {
        prefsEditor.putBoolean("acceptedLicenseAgreement", accepted)
        prefsEditor.commit()
    }

    fun setMapAppPackage(s: String?) {
        mapAppPackage = s
        prefsEditor.putString("choosedMapAppsPackageName", s)
        prefsEditor.commit()
    }

    /**
     * Returns "" when no map app has been chosen.
     */
    fun getMapAppPackage(): String {
        return mapAppPackage ?: ""
    }

    /**
     * The first district with a matching id wins; the fallback name is returned when none matches
     * or the list is empty.
     */
    fun getDistrictName(id: Int): String {
        var name = "Не определен"

        for ((districtId, districtName) in districts) {
            if (districtId == id) {
                name = districtName
                break
            }
        }

        return name
    }

    fun isSoundFree(): Boolean {
        return soundFree
    }

    fun setSoundFree(soundFree: Boolean) {
        this.soundFree = soundFree
        prefsEditor.putBoolean("soundFreeOrder", soundFree)
        prefsEditor.commit()
    }


    /**
     * Refills the same list instance, so holders of tariffs see the change; passing tariffs itself
     * clears it before copying and leaves it empty.
     */
    fun setTariffs(newTariffs: List<TaxometrTariff>) {
        tariffs.clear()
        tariffs.addAll(newTariffs)
    }

    /**
     * One boolean key per id; unmarking below writes false rather than removing the key, and an id
     * never stored reads as not viewed.
     */
    fun markBreakingNewsViewed(id: Int) {
        prefsEditor.putBoolean("viewedbreakingnewsid_$id", true)

        prefsEditor.commit()
    }

    fun unmarkBreakingNewsViewed(id: Int) {
        prefsEditor.putBoolean("viewedbreakingnewsid_$id", false)

        prefsEditor.commit()
    }

    fun isBreakingNewsViewed(id: Int): Boolean {
        return prefs.getBoolean("viewedbreakingnewsid_$id", false)
    }

    /**
     * Immutable call sign and password pair held in activeCall, which loadSettings resets to null.
     */
    class CallSignCredentials(private val callSign: Int, private val password: String) {

        fun getCallSign(): Int {
            return callSign
        }

        fun getPassword(): String {
            return password
        }
    }

    companion object {

        /**
         * File name of the private store opened in the constructor.
         */
        private const val PREFS_NAME = "myCustomSharedPrefs"

        private const val NO_THEME_INDEX = Int.MIN_VALUE


        /**
         * The only package for which loadSettings reads servers and ports from user preferences.
         */
        fun isRhenApp(ctx: Context): Boolean {
            return "rhen.taxiandroid.ngui" == ctx.packageName
        }

    }


}
