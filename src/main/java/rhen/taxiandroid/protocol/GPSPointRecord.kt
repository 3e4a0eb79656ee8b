package rhen.taxiandroid.protocol

data class GPSPointRecord(val latitude: Double, val longitude: Double, val gpsTime: Long)
