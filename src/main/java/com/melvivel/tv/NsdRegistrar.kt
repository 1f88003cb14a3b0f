/*
 * Advertises this device on the local network as a DNS-SD service of type _melvivel._tcp. under
 * the given name and port, and withdraws it later; register must run before unregister, which
 * needs the listener register stored.
 */
package com.melvivel.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

class NsdRegistrar(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var listener: NsdManager.RegistrationListener? = null

    fun register(name: String, port: Int) {
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_melvivel._tcp."
            setPort(port)
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.i("MelviVel", "NSD registered: ${serviceInfo.serviceName}:$port")
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, err: Int) {
                Log.e("MelviVel", "NSD registration failed: $err")
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, err: Int) {}
        }
        // Kept because unregisterService identifies the registration by this same listener object;
        // a second register replaces the first one's listener.
        listener = l
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
    }

    fun unregister() {
        // Any exception from unregisterService is swallowed, so the field is cleared even when
        // unregistering fails.
        listener?.let { runCatching { nsd.unregisterService(it) } }
        listener = null
    }
}
