package rhen.taxiandroid.system

import android.util.Log
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object CrashHandler {

    private val logger: Logger = LoggerFactory.getLogger(CrashHandler::class.java)

    // Обработчик, действовавший до нас; свой же не запоминаем, чтобы не зациклиться
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun prepare() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !is Handler) {
            previousHandler = current
        }
    }

    fun createHandler(): Thread.UncaughtExceptionHandler {
        return Handler()
    }

    private class Handler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, e: Throwable) {
            logger.error("Uncaught exception, callsign " + CallSignHolder.callSign + ": " + Log.getStackTraceString(e))
            previousHandler?.uncaughtException(thread, e)
        }
    }
}
