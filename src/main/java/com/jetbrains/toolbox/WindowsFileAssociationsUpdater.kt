/*
 * Keeps the current user's Windows registry in step with installed applications, so that they show
 * up in the Open With dialog and in the OpenWithProgids lists of their file extensions. The
 * install, uninstall, change and refresh callbacks each return at once when not on Windows.
 * Otherwise they call companion functions that register, deregister or verify entries keyed by a
 * ProgId built from the application type and the channel. The extensions and the Open With flag
 * come from the local item first and fall back to matching remote feed items; they are passed as
 * lambdas, so the feed is searched only when the local value is null. All registry access goes
 * through the nested WindowsAssociations object, and each batch of writes or deletions ends with
 * one shell notification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Holds no mutable state of its own. Whether an app is registered is read back from the registry
 * each time, and repeated registrations overwrite the same keys and values.
 */
class WindowsFileAssociationsUpdater(
    private val channelSettings: ChannelSettingsManager,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val remotes: RemoteApplicationsAccess,
    private val locals: LocalApplications
) : ApplicationHandler() {

    init {
        if (OS.isWindows()) {
            // Runs in the coroutine scope of locals. collectLatest can cancel a pass that is still
            // suspended when a newer feed value arrives, so only the latest feed is sure to be
            // fully applied.
            locals.launch {
                remotes.remoteFeed.collectLatest { remoteFeed ->
                    ensureExtensionsFromFeedForLfisWithoutKnownExtensions(remoteFeed)
                }
            }
        }
    }

    override val name = "Windows File Associations Updater"

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        if (!OS.isWindows()) return

        val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
        // Through the default rfis argument, the lambdas read the remote feed as it is when they
        // run, not as it was when the callback started.
        registerAppAndAssociations(
            item,
            friendlyAppName,
            { extractExtensionsFromFeed(item) },
            { extractOpenWithFromFeed(item) }
        )
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        if (!OS.isWindows()) return

        // Deregistration needs only the ProgId, not an exe path or a friendly name, so it still
        // runs when the install directory is already gone.
        deregisterAppAndAssociations(item) { extractExtensionsFromFeed(item) }
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        if (!OS.isWindows()) return

        val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
        // Removes the previous item's entries before registering the new one; the order matters as
        // explained at changeAppAndAssociations.
        changeAppAndAssociations(
            previous,
            item,
            friendlyAppName,
            { extractExtensionsFromFeed(item) },
            { extractOpenWithFromFeed(item) }
        )
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        if (!OS.isWindows()) return

        val friendlyAppName = generateFriendlyAppNameForOpenWith(item)
        // Compares the registry with the expected state and repairs it only on a mismatch, so a
        // refresh on an up-to-date registry writes nothing and sends no shell notification.
        ensureAppAndAssociationsRegistered(
            item,
            friendlyAppName,
            { extractExtensionsFromFeed(item) },
            { extractOpenWithFromFeed(item) }
        )
    }

    /**
     * Uses the channel's custom name when settings exist and set one, and otherwise the name plus
     * the version; for example, name App and version 1.2 give "App 1.2". A change in either value
     * later makes the refresh check report a PARTIAL registration.
     */
    private suspend fun generateFriendlyAppNameForOpenWith(item: LocalFeedItem): String = channelSettings
        .loadChannelSettings(item)
        ?.customName ?: "${item.feedItem.name} ${item.feedItem.version}"

    /**
     * First looks for a feed item that matches build, application type, package type and OS and
     * lists at least one extension. Failing that, it takes the first item of the same application
     * type with any extensions, so the fallback depends on feed order. For example, if no item
     * shares build 100 but two items of that type list extensions, the earlier one wins.
     */
    private fun findRfiWithCurrentExtensions(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem) =
        rfis.firstOrNull {
            it.build == lastRfi.build
                && it.applicationType == lastRfi.applicationType
                && it.`package`.type == lastRfi.`package`.type
                && it.`package`.os == lastRfi.`package`.os
                && !it.fileExtensions.isNullOrEmpty()
        } ?: rfis.firstOrNull {
            it.applicationType == lastRfi.applicationType
                && !it.fileExtensions.isNullOrEmpty()
        }

    /**
     * A missing match yields an empty set, so the register, check and deregister loops then touch
     * no extension keys.
     */
    internal fun extractExtensionsFromFeed(
        item: LocalFeedItem,
        rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value.items
    ): Set<String> = extractExtensionsFromFeedOrNull(item, rfis) ?: emptySet()

    private fun extractExtensionsFromFeedOrNull(
        item: LocalFeedItem,
        rfis: Iterable<RemoteFeedItem>
    ): Set<String>? {
        val currentRfi = findRfiWithCurrentExtensions(rfis, item.feedItem)
        if (currentRfi == null) {
            Logger.debug { "Can't find file extensions in feed for $item" }
            return null
        }
        return currentRfi.fileExtensions
    }

    /**
     * Uses the same two-pass search as for extensions, but any non-null addToOpenWith counts,
     * including false. An exact build match saying false therefore beats a fallback item saying
     * true.
     */
    private fun findRfiWithCurrentOpenWith(rfis: Iterable<RemoteFeedItem>, lastRfi: RemoteFeedItem) =
        rfis.firstOrNull {
            it.build == lastRfi.build
                && it.applicationType == lastRfi.applicationType
                && it.`package`.type == lastRfi.`package`.type
                && it.`package`.os == lastRfi.`package`.os
                && it.addToOpenWith != null
        } ?: rfis.firstOrNull {
            it.applicationType == lastRfi.applicationType && it.addToOpenWith != null
        }

    internal fun extractOpenWithFromFeed(
        item: LocalFeedItem,
        rfis: Iterable<RemoteFeedItem> = remotes.remoteFeed.value.items
    ): Boolean = extractOpenWithFromFeedOrNull(item, rfis) ?: true // true when the feed has no value

    private fun extractOpenWithFromFeedOrNull(
        item: LocalFeedItem,
        rfis: Iterable<RemoteFeedItem>
    ): Boolean? {
        val currentRfi = findRfiWithCurrentOpenWith(rfis, item.feedItem)
        if (currentRfi == null) {
            Logger.debug { "Can't find Open With flag in feed for $item" }
            return null
        }
        return currentRfi.addToOpenWith
    }

    /**
     * Reduces local items to one per channel: each channel's history picks the active item among
     * that channel's items, so two installed versions in one channel yield a single entry.
     */
    private fun calculateLatestLocalItems(): List<LocalFeedItem> = locals.localItems.value
        .groupBy { it.channel }
        .map { (channel, lfis) ->
            historyHolder.getHistory(channel).getActiveItem(lfis)
        }

    private suspend fun ensureExtensionsFromFeedForLfisWithoutKnownExtensions(remoteFeed: RemoteFeed) {
        // An item with a non-null extension list, even an empty one, is skipped. The lambdas read
        // the emitted feed rather than the holder's current value, so one pass works against a
        // single consistent feed.
        calculateLatestLocalItems()
            .filter { it.feedItem.fileExtensions == null /* only for items that don't have known/synced extensions */ }
            .forEach { latestLocalItem ->
                val friendlyAppName = generateFriendlyAppNameForOpenWith(latestLocalItem)
                ensureAppAndAssociationsRegistered(
                    latestLocalItem,
                    friendlyAppName,
                    { extractExtensionsFromFeed(latestLocalItem, remoteFeed.items) },
                    { extractOpenWithFromFeed(latestLocalItem, remoteFeed.items) }
                )
            }
    }

    // Core logic of Windows File Associations Updater that is actually related to Windows Registry
    private companion object {
        /**
         * A non-empty package command is resolved under the install directory. For Run and Copy
         * packages, the top level of the install directory must hold exactly one .exe file; zero,
         * several, or an unreadable directory give null. Other package types give null.
         */
        private fun calculateExePath(item: LocalFeedItem): Path? {
            val pap: ApplicationPackage = item.feedItem.`package`
            if (pap.command.isNotEmpty())
                return getPathUnderRootDirectory(File(item.installDir), pap.command).toOkioPath()
            if (pap.type in setOf(ApplicationPackageType.Run, ApplicationPackageType.Copy)) {
                return File(item.installDir)
                    .listFiles { f -> f.name.endsWith(".exe") }
                    ?.singleOrNull()?.toOkioPath()
            }
            return null
        }

        /**
         * Gives one ProgId per application type and channel; for example, type T in channel c1
         * gives Toolbox.T.c1. Successive versions in one channel therefore share the same registry
         * keys.
         */
        private fun generateProgId(item: LocalFeedItem) =
            """Toolbox.${item.feedItem.applicationType}.${item.channel.channelId}"""

        private fun registerAppAndAssociations(
            item: LocalFeedItem,
            friendlyAppName: String,
            extensionsFromFeed: () -> Set<String>,
            addToOpenWithFromFeed: () -> Boolean
        ) {
            // The item's own flag wins, and the feed lambda runs only when that flag is null. A
            // false result writes nothing and removes nothing.
            if (item.feedItem.addToOpenWith ?: addToOpenWithFromFeed()) {
                val exePath = calculateExePath(item)
                if (exePath != null) {
                    val progId = generateProgId(item)
                    // register app for Open With dialog for extensions that are listed in extensions table (extract them if absent)
                    WindowsAssociations.registerOpenableApp(progId, exePath, friendlyAppName)
                    // Extensions are resolved only after an exe path is found, so a missing exe
                    // leaves the feed unsearched.
                    val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
                    for (extension in fileExtensions) {
                        WindowsAssociations.addAppToExtensionHandlers(progId, extension)
                    }
                    // A single notification is sent after all writes, rather than one per
                    // extension.
                    WindowsAssociations.notifyShellAboutChangedAssociations()
                    Logger.info("App ($item) and ${fileExtensions.size} file association(s) (from feed: ${item.feedItem.fileExtensions == null}) are registered")
                } else {
                    Logger.warn("Can't calculate exe path for $item, skipping registering app and associations")
                }
            } else {
                Logger.info("App ($item) and its supported file extensions aren't registered because this app can't open files (from feed: ${item.feedItem.addToOpenWith == null})")
            }
        }

        /**
         * OK and CANNOT_CHECK both lead to no action in ensureAppAndAssociationsRegistered; the
         * other two values pick the direction of the repair.
         */
        private enum class CheckResult {
            OK,
            CANNOT_CHECK,
            REGISTRATION_NEEDED,
            DEREGISTRATION_NEEDED
        }

        private fun checkRegistrationOfAppAndAssociations(
            item: LocalFeedItem,
            friendlyAppName: String,
            extensionsFromFeed: () -> Set<String>,
            addToOpenWithFromFeed: () -> Boolean
        ): CheckResult {
            val exePath = calculateExePath(item)
            if (exePath != null) {
                val progId = generateProgId(item)
                val addToOpenWith = item.feedItem.addToOpenWith ?: addToOpenWithFromFeed()
                // The expected state and the repair direction both follow the Open With flag. True
                // expects FULL and repairs by registering; false expects no registration and
                // repairs by deregistering.
                val expectedRegistration = if (addToOpenWith)
                    WindowsAssociations.OpenableAppRegistration.FULL else
                    WindowsAssociations.OpenableAppRegistration.NOT_REGISTERED_AT_ALL
                val failureResult = if (addToOpenWith)
                    CheckResult.REGISTRATION_NEEDED else
                    CheckResult.DEREGISTRATION_NEEDED
                // The first difference returns at once, so PARTIAL always triggers a repair. For
                // example, a moved exe changes the command string and, with the flag true, leads
                // to re-registration.
                if (WindowsAssociations.checkOpenableApp(progId, exePath, friendlyAppName) != expectedRegistration) {
                    return failureResult // Open With entry is incomplete or exists when it's not expected to exist
                }

                val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
                for (extension in fileExtensions) {
                    // With the flag true, every extension must carry the ProgId value. With the
                    // flag false, any single extension that still carries it forces
                    // deregistration.
                    if (WindowsAssociations.checkExtensionHandler(progId, extension) != addToOpenWith) {
                        return failureResult // Extension association is incomplete or exists when it's not expected to exist
                    }
                }

                return CheckResult.OK
            } else {
                Logger.warn("Can't calculate exe path for $item, considering check not passed")
                return CheckResult.CANNOT_CHECK
            }
        }

        private fun deregisterAppAndAssociations(item: LocalFeedItem, extensionsFromFeed: () -> Set<String>) {
            val progId = generateProgId(item)
            // Deletes both ProgId trees and the ProgId value of each listed extension, then
            // notifies the shell, even when nothing was registered before.
            WindowsAssociations.deregisterOpenableApp(progId)
            val fileExtensions = item.feedItem.fileExtensions ?: extensionsFromFeed()
            for (extension in fileExtensions) {
                WindowsAssociations.removeAppFromExtensionHandlers(progId, extension)
            }
            WindowsAssociations.notifyShellAboutChangedAssociations()
            Logger.info("App ($item) and ${fileExtensions.size} file association(s) (from feed: ${item.feedItem.fileExtensions == null}) are deregistered")
        }

        private fun changeAppAndAssociations(
            previous: LocalFeedItem,
            current: LocalFeedItem,
            currentFriendlyAppName: String,
            extensionsFromFeed: () -> Set<String>,
            addToOpenWithFromFeed: () -> Boolean
        ) {
            // When previous and current share a channel and application type, they have the same
            // ProgId, so reversing these two calls would delete the keys that were just written.
            deregisterAppAndAssociations(previous, extensionsFromFeed)
            registerAppAndAssociations(current, currentFriendlyAppName, extensionsFromFeed, addToOpenWithFromFeed)
        }

        private fun ensureAppAndAssociationsRegistered(
            item: LocalFeedItem,
            friendlyAppName: String,
            extensionsFromFeed: () -> Set<String>,
            addToOpenWithFromFeed: () -> Boolean
        ) {
            val checkResult = checkRegistrationOfAppAndAssociations(
                item,
                friendlyAppName,
                extensionsFromFeed,
                addToOpenWithFromFeed
            )
            // CANNOT_CHECK and OK both reach the empty branch, so a refresh never writes anything
            // when the exe path is unknown.
            when (checkResult) {
                CheckResult.REGISTRATION_NEEDED -> {
                    Logger.info("On refresh for $item: looks like file associations aren't up-to-date, registering...")
                    registerAppAndAssociations(
                        item,
                        friendlyAppName,
                        extensionsFromFeed,
                        addToOpenWithFromFeed
                    )
                }
                CheckResult.DEREGISTRATION_NEEDED -> {
                    Logger.info("On refresh for $item: looks like there are redundant file associations and/or Open With entries, deregistering...")
                    deregisterAppAndAssociations(
                        item,
                        extensionsFromFeed
                    )
                }
                else -> {
                    // nothing to do
                }
            }
        }
    }

    private object WindowsAssociations {
        // only Open With registration is managed/checked
        enum class OpenableAppRegistration {
            FULL,
            /**
             * PARTIAL means both ProgId keys exist but at least one compared value differs from
             * the expected one.
             */
            PARTIAL,
            NOT_REGISTERED_AT_ALL
        }

        /**
         * Registers the app to be opened via Open With dialog window.
         */
        fun registerOpenableApp(progId: String, exePath: Path, friendlyAppName: String) {
            //App registration - will appear in Open With dialog window
            //REG_SZ (Default), "command" = path
            val exeAbsolutePath = FileSystem.SYSTEM.canonicalize(exePath)
            // The command quotes both the canonical exe path and the %1 placeholder, which the
            // shell replaces with the opened file's path, so spaces in either survive.
            // checkOpenableApp builds the identical string to compare against.
            val command = "\"$exeAbsolutePath\" \"%1\""
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\$progId\\shell\\open\\command",
                "",
                command
            )
            // The same command is also written under Applications, and checkOpenableApp requires
            // both keys to exist before it reads any value.
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command",
                "",
                command
            )

            //Friendly app name for user oriented display
            //REG_SZ
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\$progId",
                "FriendlyAppName",
                friendlyAppName
            )
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\$progId\\shell\\open",
                "FriendlyAppName",
                friendlyAppName
            )
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\Applications\\$progId",
                "FriendlyAppName",
                friendlyAppName
            )
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open",
                "FriendlyAppName",
                friendlyAppName
            )
        }

        /**
         * Checks whether all values needed for registering an Open-With-able app are set.
         */
        fun checkOpenableApp(progId: String, exePath: Path, friendlyAppName: String): OpenableAppRegistration {
            //Distinguishes missing registration from a partially broken one
            val progIdEntriesExistInClasses = Win32Integration
                .listRegKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes")
                .contains(progId)
            // Both keys must be present. With only one of them, for example only
            // Classes\Toolbox.T.c1, the result is NOT_REGISTERED_AT_ALL rather than PARTIAL.
            val progIdEntriesExist = progIdEntriesExistInClasses && Win32Integration
                .listRegKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications")
                .contains(progId)
            if (!progIdEntriesExist)
                return OpenableAppRegistration.NOT_REGISTERED_AT_ALL

            // Canonicalizing the path the same way as during registration lets an unchanged exe
            // produce exactly the stored string.
            val exeAbsolutePath = FileSystem.SYSTEM.canonicalize(exePath)
            val command = "\"$exeAbsolutePath\" \"%1\""
            val commandClasses = Win32Integration
                .readRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", "")
            if (commandClasses != command) return OpenableAppRegistration.PARTIAL

            val commandClassesApplications = Win32Integration
                .readRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", "")
            if (commandClassesApplications != command) return OpenableAppRegistration.PARTIAL

            // Before FULL is returned, the two FriendlyAppName values under Applications are
            // compared with the expected name.
            val friendlyAppNameClassesApplications = Win32Integration
                .readRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName")
            if (friendlyAppNameClassesApplications != friendlyAppName) return OpenableAppRegistration.PARTIAL

            val friendlyAppNameClassesApplicationsShellOpen = Win32Integration
                .readRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName")
            if (friendlyAppNameClassesApplicationsShellOpen != friendlyAppName) return OpenableAppRegistration.PARTIAL

            return OpenableAppRegistration.FULL
        }

        fun deregisterOpenableApp(progId: String) {
            // Recursive deletion removes the shell\open\command subkeys and the FriendlyAppName
            // values with one call per tree.
            Win32Integration.deleteRegKeyRecursively(Win32Registry.Hive.HKCU, """SOFTWARE\Classes\Applications\$progId""")
            Win32Integration.deleteRegKeyRecursively(Win32Registry.Hive.HKCU, """SOFTWARE\Classes\$progId""")
        }

        /**
         * The ProgId becomes a value name with empty data. The extension is given without its dot,
         * so txt maps to the key .txt, and other values under that key are left as they are.
         */
        fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String) {
            Win32Integration.writeRegValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\.$extensionWithoutDot\OpenWithProgids""",
                progId,
                ""
            )
        }

        /**
         * Only whether the value exists counts, not its data; a null result from readRegValue is
         * read as absent.
         */
        fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean =
            Win32Integration.readRegValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\.$extensionWithoutDot\OpenWithProgids""",
                progId
            ) != null

        fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String) {
            // Deletes only this ProgId's value, keeping the OpenWithProgids key and every other
            // app's entry under it.
            Win32Integration.deleteRegValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\.$extensionWithoutDot\OpenWithProgids""",
                progId
            )
        }

        fun notifyShellAboutChangedAssociations() {
            // tells the shell that file associations have changed
            val pvNullPointer = Pointer.createConstant(0)
            // Both item arguments are null pointers, because this event concerns no particular
            // file or folder.
            Win32Shell32.INSTANCE.SHChangeNotify(
                0x08000000, // SHCNE_ASSOCCHANGED
                0, // SHCNF_IDLIST
                pvNullPointer,
                pvNullPointer
            )
        }
    }
}
