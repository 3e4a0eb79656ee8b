// Stand-in for an outside logging library that the app uses under shortened names: its logger
// factory.
package n.b

object c {

    fun i(cls: Class<*>): b {
        return b(cls.simpleName)
    }
}
