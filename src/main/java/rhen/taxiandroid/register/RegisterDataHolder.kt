package rhen.taxiandroid.register

import rhen.taxiandroid.register.result.RegisterData

object RegisterDataHolder {

    var registerData: RegisterData? = null

    fun clean() {
        registerData = null
    }
}
