@file:JvmName("CastControllerKt")

package com.melvivel.phone

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * IPv4-адрес телефона в локальной сети: первый site-local адрес на поднятом
 * не-loopback интерфейсе, либо null. Настройка `-Dmelvivel.ip=...` задаёт адрес сама.
 */
fun localIpv4(): String? = System.getProperty("melvivel.ip") ?:
    NetworkInterface.getNetworkInterfaces().iterator().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.iterator().asSequence() }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { it.isSiteLocalAddress }
        ?.hostAddress
