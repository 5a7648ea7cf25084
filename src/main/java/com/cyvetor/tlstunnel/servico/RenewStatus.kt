/*
 * Keeps the process-wide flags and log in one Status object, reached through RenewStatus.status or
 * the top-level status property, so every caller shares it. The fields are @Volatile so the
 * service thread and the screens see each other's writes.
 */
package com.cyvetor.tlstunnel.servico

import java.util.Collections

/** The state that the service, its worker and the screens share. */
class Status {
    @Volatile var rcstarted = false
    @Volatile var ac = false
    @Volatile var em = false
    @Volatile var rnw = 0
    /**
     * Each single call is synchronized, but iteration must hold the list's lock.
     */
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile private var running = false
    @Volatile private var pending = false

    fun isRunning() = running

    fun setRunning(running: Boolean) { this.running = running }

    fun setPending(pending: Boolean) { this.pending = pending }
}

/** CYVETOR reads it unqualified. */
val status: Status get() = RenewStatus.status

object RenewStatus {
    val status = Status()

    fun isRunning() = status.isRunning()

    fun getRenewState() = status.rnw

    fun setRenewState(state: Int) { status.rnw = state }

    fun update(state: Int) { status.rnw = state }

    fun isActivation() = status.ac

    fun setActivation(activation: Boolean) { status.ac = activation }
}
