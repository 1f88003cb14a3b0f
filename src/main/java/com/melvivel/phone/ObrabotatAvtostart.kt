package com.melvivel.phone

import com.melvivel.shared.DiagLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Автозапуск показа: если ещё не подключены — ищем телевизор по адресу,
// подключаемся, ждём подключения и запускаем показ.
suspend fun obrabotatAvtostart(tv: String?, activity: MainActivity) {
    // With no address or an existing endpoint, discovery is skipped but the wait below still runs.
    if (tv != null && activity.client.currentEndpoint == null) {
        val targetEndpoint = withContext(Dispatchers.IO) { obrabotatAvtostartFindEndpoint(tv) }
        if (targetEndpoint == null) {
            DiagLog.add("автозапуск: телевизор ${tv} не отозвался")
            return
        }
        activity.client.connectTo(targetEndpoint)
    }
    // Дожидаемся подключения не дольше 30 секунд.
    val deadline = System.currentTimeMillis() + 30_000
    // Polls every 500 ms, about 60 checks before the deadline.
    while (activity.client.connection.value !is ConnectionState.Connected &&
        System.currentTimeMillis() < deadline) {
        kotlinx.coroutines.delay(500)
    }
    // The loop ends on connection or timeout, so state is rechecked here.
    if (activity.client.connection.value !is ConnectionState.Connected) {
        DiagLog.add("автозапуск: к телевизору не подключились за ${30} с")
        return
    }
    // После подключения выжидаем полторы секунды и только потом просим показ.
    kotlinx.coroutines.delay(1500)
    DiagLog.add("автозапуск: начинаю показ по команде")
    activity.requestMirror()
}
