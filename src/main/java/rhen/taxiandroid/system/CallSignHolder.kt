package rhen.taxiandroid.system

import android.content.Context

// Текущий позывной для всего приложения (его пишет журнал падений)
object CallSignHolder {

    var callSign: Int = 0
        private set

    fun update(context: Context, callSign: Int) {
        this.callSign = callSign
    }
}
