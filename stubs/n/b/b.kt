// Stand-in for an outside logging library that the app uses under shortened names: its logger.
// Each message is handed on to android.util.Log.
package n.b

import android.util.Log

class b(private val tag: String) {

    fun g(message: String) {
        Log.d(tag, message)
    }
}
