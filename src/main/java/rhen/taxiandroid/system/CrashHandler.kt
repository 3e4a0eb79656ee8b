package rhen.taxiandroid.system

import android.util.Log

object CrashHandler {

    private val logger: n.b.b = n.b.c.i(CrashHandler::class.java)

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
            logger.g("Uncaught exception, callsign " + CallSignHolder.callSign + ": " + Log.getStackTraceString(e))
            previousHandler?.uncaughtException(thread, e)
        }
    }
}
