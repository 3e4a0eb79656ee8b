package rhen.taxiandroid.ngui

import android.app.Application
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.system.AppSettings

class TaxiApplication : Application() {

    val appSettings: AppSettings by lazy {
        val settings = AppSettings(this)
        settings.session = Session()
        settings
    }
}
