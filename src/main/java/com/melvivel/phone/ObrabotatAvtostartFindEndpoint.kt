package com.melvivel.phone

// Находит телевизор по его адресу; вызывается в фоновом потоке (IO).
suspend fun obrabotatAvtostartFindEndpoint(tv: String): TvEndpoint? = TvByAddress.ask(tv)
