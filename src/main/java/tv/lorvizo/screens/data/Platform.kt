/*
 * Provides this platform's Stalker support flag and builds its Stalker source and help memory, and
 * the JvmName sets the generated class name to Platform_javaKt.
 */
@file:JvmName("Platform_javaKt")

package tv.lorvizo.screens.data

import java.io.File
import tv.lorvizo.help.HelpMemory
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.portal.SessionStore
import tv.lorvizo.portal.SharedSession
import tv.lorvizo.source.Source
import tv.lorvizo.source.StalkerSource

/** Stalker portals are supported on this platform. */
val stalkerSupported: Boolean = true

fun stalkerSource(portal: PortalConfig, session: SessionStore, shared: SharedSession? = null, log: (String) -> Unit): Source =
    StalkerSource(portal, session, shared, log)

/**
 * The account lambda is handed on without being called here.
 */
fun deviceHelpMemory(dir: File, account: () -> String?): HelpMemory = HelpMemoryFile(dir, account)
