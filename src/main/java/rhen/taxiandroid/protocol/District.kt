package rhen.taxiandroid.protocol

data class District(val id: Int, val name: String, val isDefault: Boolean)
