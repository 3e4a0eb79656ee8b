package rhen.taxiandroid.comm

class Session {

    val clientState = ClientState()

    val listeners = ArrayList<(ClientState) -> Unit>()

    // Заново отдаёт текущее состояние слушателям, чтобы экраны перерисовались
    fun refresh() {
        for (listener in listeners) {
            listener(clientState)
        }
    }

    class ClientState {
        var state = 0
        var subState = 0
    }
}
