/*
 * Uses the system resolver but puts IPv4 addresses first; the stable sort keeps the order within
 * each group.
 */
package com.fennotro.app.data.api

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
}
