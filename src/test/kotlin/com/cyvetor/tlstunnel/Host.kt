/*
 * Drives app services for Robolectric tests. step() runs queued main-looper work, starts or
 * re-delivers each service intent the app asked for, and destroys services that stopped
 * themselves. until() repeats step() until a condition holds or time runs out. AppTest resets the
 * shared state before each test and ends any running tunnel after it.
 */
package com.cyvetor.tlstunnel

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.cyvetor.tlstunnel.servico.CYVETOR
import com.cyvetor.tlstunnel.servico.status
import com.cyvetor.tlstunnel.stubs.VpnServerStandIn
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The tests' share of the host: it runs the services that the app starts and stops, as Android would. */
object Host {
    /**
     * Used as the device's ANDROID_ID and as the id the server grants minutes to.
     */
    const val ID = "a1b2c3"
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)!!
    /** The VPN servers, on port 8443 (entry 0 of the port list), every server name on its own 127.0.0.x. */
    val server by lazy { VpnServerStandIn(8443).start() }
    /**
     * One controller per service class, in the order the services were first started.
     */
    val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()

    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Service>
            val running = services[cls]
            // A running service gets the intent with start id 2; a new one is created and started
            // with start id 1.
            if (running != null) running.withIntent(intent).startCommand(0, 2)
            else services[cls] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        // Services that called stopSelf are destroyed and removed, so a later intent creates a
        // fresh instance.
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        // Runs any work that the destroys posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Steps, checks and sleeps 20 ms in a loop. Fails the test once the seconds have passed.
     */
    fun until(seconds: Int = 20, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Worker threads are CYVETOR instances that are still alive.
     */
    fun workers() = Thread.getAllStackTraces().keys.filter { it is CYVETOR && it.isAlive }

    /**
     * Answers the VPN consent request with RESULT_OK.
     */
    fun consent(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        step()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = Host.server

    @Before fun prepareHost() {
        Settings.Secure.putString(Host.app.contentResolver, Settings.Secure.ANDROID_ID, Host.ID)
        // status is process-wide, so every field the tests read is reset.
        status.setRunning(false); status.ac = false; status.rnw = 0; status.em = false; status.log.clear()
        ShadowVpnBuilder.dnsServers.clear(); ShadowVpnBuilder.tun = null
        Host.services.clear()
        // The server is started once and reused, so its recorded lists are cleared.
        server.trusted = true; server.down.clear(); server.payloads.clear(); server.requests.clear(); server.sniNames.clear()
    }

    @After fun stopTunnels() {
        // A tunnel still running is ended by a broadcast, and the wait makes sure its worker is
        // gone.
        if (status.isRunning()) Host.app.sendBroadcast(Intent("stopVpn"))
        Host.until(20, "the tunnel to end") { !status.isRunning() && Host.workers().isEmpty() }
    }
}
