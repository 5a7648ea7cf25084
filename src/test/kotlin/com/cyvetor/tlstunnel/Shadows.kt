/*
 * Robolectric shadows that let the VPN code run against real host sockets. establish pairs two
 * loopback UDP channels and hands the app's end out through wrap as a ParcelFileDescriptor. Its
 * getFd is the channel's own int fd and its close closes that channel, while the other end stays
 * in tun for the test. fromSocket wraps a socket's fd the same way but with a no-op owner.
 */
package com.cyvetor.tlstunnel

import android.net.VpnService
import android.os.Environment
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketImpl
import java.nio.channels.DatagramChannel

/** The host's VpnService.Builder: its String overloads, and a tun stand-in whose other end the test holds. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Robolectric injects the real builder so each shadowed call can return it for chaining.
     */
    @RealObject private lateinit var builder: VpnService.Builder

    /**
     * Addresses and routes are accepted and discarded; only DNS servers are recorded.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    /**
     * dnsServers lives in the companion and is never cleared here, so entries build up across
     * builders.
     */
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    /**
     * Each end is connected to the other, so a datagram written on either side arrives whole on
     * the other, one packet per datagram.
     */
    @Implementation fun establish(): ParcelFileDescriptor {
        val app = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val other = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        app.connect(other.localAddress)
        tun = other.connect(app.localAddress)
        // The int fd is read by reflection from the channel's fdVal field, and the channel becomes
        // the owner, so closing the descriptor closes the channel.
        return ShadowSocketPfd.wrap(ReflectionHelpers.getField(app, "fdVal"), app)
    }

    companion object {
        val dnsServers = mutableListOf<String>()
        /** The test's end of the last tun: one datagram per packet. */
        @Volatile var tun: DatagramChannel? = null
    }
}

/** The host's ParcelFileDescriptor.fromSocket: the socket's real fd in place of Android's duplicate, which, once closed, leaves the socket open. */
@Implements(ParcelFileDescriptor::class)
class ShadowSocketPfd : ShadowParcelFileDescriptor() {
    private var fdOf = -1
    private var owner: Closeable? = null

    /**
     * Without an owner the shadow behaves as the default one.
     */
    @Implementation public override fun getFd(): Int = if (owner != null) fdOf else super.getFd()

    /**
     * With an owner, owner?.close() yields Unit rather than null, so super.close() is skipped.
     */
    @Implementation public override fun close() = owner?.close() ?: super.close()

    companion object {
        @JvmStatic @Implementation fun fromSocket(socket: Socket): ParcelFileDescriptor {
            val impl = ReflectionHelpers.getField<SocketImpl>(socket, "impl")
            val fd = ReflectionHelpers.callInstanceMethod<FileDescriptor>(SocketImpl::class.java, impl, "getFileDescriptor")
            // This owner closes nothing, so closing the descriptor leaves the socket to its own
            // close.
            return wrap(ReflectionHelpers.getField(fd, "fd"), Closeable { })
        }

        fun wrap(fd: Int, owner: Closeable): ParcelFileDescriptor {
            // The FileDescriptor passed in is empty; the usable number lives only in fdOf.
            val pfd = ReflectionHelpers.callConstructor(ParcelFileDescriptor::class.java, ClassParameter.from(FileDescriptor::class.java, FileDescriptor()))
            Shadow.extract<ShadowSocketPfd>(pfd).also { it.fdOf = fd; it.owner = owner }
            return pfd
        }
    }
}

/** The host's public directories: paths under external storage that the app makes itself, as on Android. */
@Implements(Environment::class)
class ShadowStorage : ShadowEnvironment() {
    companion object {
        @Suppress("ACCIDENTAL_OVERRIDE") @JvmStatic @Implementation fun getExternalStoragePublicDirectory(type: String) = File(Environment.getExternalStorageDirectory(), type)
    }
}
