package com.melvivel.kast

import android.app.Application

/** Every start of the app passes here, so the access checks are set before any screen opens. */
class Prilozhenie : Application() {
    override fun onCreate() {
        super.onCreate()
        Oplata.ustanovit(this)
        Schet.ustanovit(this)
    }
}
