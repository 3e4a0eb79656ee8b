package rhen.taxiandroid.register.result

data class RegisterData(val callSign: Int, val password: String)
