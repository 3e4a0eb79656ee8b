package rhen.taxiandroid.system

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

// Официальные восход и закат на заданный день в заданной точке; null, если их нет
class SunCalculator {

    fun getSunrise(latitude: Double, longitude: Double, date: Date, timeZone: TimeZone): Date? {
        return calculator(latitude, longitude, timeZone).getOfficialSunriseCalendarForDate(calendar(date, timeZone))?.time
    }

    fun getSunset(latitude: Double, longitude: Double, date: Date, timeZone: TimeZone): Date? {
        return calculator(latitude, longitude, timeZone).getOfficialSunsetCalendarForDate(calendar(date, timeZone))?.time
    }

    private fun calculator(latitude: Double, longitude: Double, timeZone: TimeZone): SunriseSunsetCalculator {
        return SunriseSunsetCalculator(Location(latitude, longitude), timeZone)
    }

    private fun calendar(date: Date, timeZone: TimeZone): Calendar {
        val calendar = Calendar.getInstance(timeZone)
        calendar.time = date
        return calendar
    }
}
