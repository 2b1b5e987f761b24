/*
 * Runs WindowsFileAssociationsUpdater against an in-memory registry and a mocked shell32, with a
 * temporary folder as the data folder. Each test builds LocalApplications,
 * RemoteApplicationsAccess and the updater on one shared history holder. It then drives installs,
 * changes, refreshes or feed reloads and compares every written registry value with what
 * registration expects.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.WindowsStandIn.registry
import com.jetbrains.toolbox.WindowsStandIn.shell32
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import io.mockk.every
import io.mockk.unmockkAll
import io.mockk.verify
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class WindowsFileAssociationsUpdaterTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Shared with the objects start builds, so a test can set a channel's last build by hand.
     */
    private val historyHolder = LocalApplicationsHistoryHolder()
    private val noValues = emptyMap<String, Map<String, String>>()

    @Before
    fun setUp() {
        WindowsStandIn.install()
        // An empty feed.json must exist, since RemoteApplicationsAccess reads it when built.
        writeFeed()
    }

    @After
    fun tearDown() = unmockkAll()

    private fun writeFeed(vararg items: RemoteFeedItem) =
        tmp.root.resolve("feed.json").writeText(Json.encodeToString(RemoteFeed(items.toList())))

    /**
     * Creates each exe, with its parent folders, under tmp/name; the mkdirs call afterwards still
     * creates the folder when no exes are given.
     */
    private fun installDir(name: String, vararg exes: String = arrayOf("app.exe")) = tmp.root.resolve(name).apply {
        exes.forEach { resolve(it).apply { parentFile.mkdirs() }.createNewFile() }
        mkdirs()
    }.path

    /**
     * Name and version are fixed, so the default friendly name expected below is Editor 1.0.
     */
    private fun feedItem(build: String, extensions: Set<String>?, openWith: Boolean?, type: String = "Editor", os: String = "windows", command: String = "") =
        RemoteFeedItem("Editor", "1.0", build, type, ApplicationPackage(ApplicationPackageType.Run, os, command), extensions, openWith)

    private fun item(build: String = "1", channel: String = "1", extensions: Set<String>? = setOf("txt"), openWith: Boolean? = true, dir: String = installDir("app"), command: String = "") =
        LocalFeedItem(feedItem(build, extensions, openWith, command = command), dir, Channel(channel))

    /**
     * backgroundScope is cancelled when runTest ends, so the endless feed reload loop does not
     * keep the test running.
     */
    private fun TestScope.start(vararg items: LocalFeedItem): Pair<LocalApplications, WindowsFileAssociationsUpdater> {
        val locals = LocalApplications(items.toList(), historyHolder, backgroundScope)
        val remotes = RemoteApplicationsAccess(tmp.root.resolve("feed.json"), backgroundScope)
        val updater = WindowsFileAssociationsUpdater(ChannelSettingsManager(tmp.root), historyHolder, remotes, locals)
        locals.handlers += updater
        return locals to updater
    }

    /** The values, by key, that registering [item] for Open With and for [extensions] writes. */
    private fun registration(item: LocalFeedItem, name: String = "Editor 1.0", extensions: Set<String> = item.feedItem.fileExtensions!!): Map<String, Map<String, String>> {
        val progId = "Toolbox.Editor.${item.channel.channelId}"
        // The expected exe is the package command under the install folder, else app.exe, as a
        // canonical path.
        val exe = File(item.installDir, item.feedItem.`package`.command.ifEmpty { "app.exe" }).canonicalPath
        // For channel 1 with txt and md, this gives three keys under each of the two progId paths
        // and two OpenWithProgids keys, eight in all.
        return listOf("SOFTWARE\\Classes\\$progId", "SOFTWARE\\Classes\\Applications\\$progId").flatMap {
            listOf(
                it to mapOf("FriendlyAppName" to name),
                "$it\\shell\\open" to mapOf("FriendlyAppName" to name),
                "$it\\shell\\open\\command" to mapOf("" to "\"$exe\" \"%1\"")
            )
        }.toMap() + extensions.associate { "SOFTWARE\\Classes\\.$it\\OpenWithProgids" to mapOf(progId to "") }
    }

    /**
     * Creating a key also adds all its parents with no values, so those are dropped and only keys
     * holding values are compared.
     */
    private fun written() = registry.filterValues { it.isNotEmpty() }

    @Test
    fun `installing registers the app for Open With and for its extensions, then tells the shell once`() = runTest {
        val (locals) = start()
        val item = item(extensions = setOf("txt", "md"))
        locals.install(item)
        assertEquals(registration(item), written())
        verify(exactly = 1) { shell32.SHChangeNotify(0x08000000, 0, any(), any()) }
    }

    @Test
    fun `uninstalling deletes the progId trees and the extension values`() = runTest {
        val (locals) = start()
        val item = item()
        locals.install(item)
        locals.uninstall(item)
        assertEquals(noValues, written())
        // Checks that whole progId trees are gone, empty subkeys included, not only their values.
        assertEquals(emptyList<String>(), registry.keys.filter { "Toolbox" in it })
    }

    @Test
    fun `changing moves the registration to the new build`() = runTest {
        val (locals) = start()
        val previous = item()
        // Same channel and progId, but another build, folder and extension, so neither the txt
        // value nor the old command may remain.
        val current = item(build = "2", extensions = setOf("md"), dir = installDir("app2"))
        locals.install(previous)
        locals.change(previous, current)
        assertEquals(registration(current), written())
    }

    @Test
    fun `refreshing repairs a broken registration and removes one that should not be there`() = runTest {
        val item = item()
        // In the list, channel 2 has Open With off, while the direct install below registers it
        // with Open With on.
        val (locals, updater) = start(item, item(channel = "2", openWith = false))
        updater.onApplicationInstalled(item, ActionProgress())
        updater.onApplicationInstalled(item(channel = "2"), ActionProgress())
        // Damages channel 1's friendly name so that refresh has something to repair.
        registry.getValue("SOFTWARE\\Classes\\Applications\\Toolbox.Editor.1")["FriendlyAppName"] = "Old"
        locals.refresh()
        // Channel 2's keys, and its value under .txt, must be gone.
        assertEquals(registration(item), written())
    }

    @Test
    fun `a changed feed completes the active item of a channel that has no extensions of its own`() = runTest {
        val active = item(build = "2", extensions = null)
        // Channel 1 has two builds without extensions; without the last build set below,
        // getActiveItem would pick the old one, last in the list.
        start(active, item(build = "1", extensions = null, dir = installDir("old")), item(channel = "2"))
        historyHolder.getHistory(active.channel).lastBuild = "2"
        writeFeed(feedItem("3", setOf("txt"), null))
        // The reload loop waits 60 000 ms, so one millisecond more runs exactly one reload.
        advanceTimeBy(REMOTE_FEED_RELOAD_INTERVAL_MILLIS + 1)
        // Build 3 matches build 2 only by type and OS, yet its txt is taken; channel 2, which has
        // extensions of its own, stays unwritten.
        assertEquals(registration(active, extensions = setOf("txt")), written())
    }

    @Test
    fun `the custom channel name is the friendly name`() = runTest {
        // ChannelSettingsManager reads channels/<channelId>.json under the data folder, here the
        // temporary folder.
        tmp.newFolder("channels").resolve("1.json").writeText("""{"customName": "My Editor"}""")
        val (locals) = start()
        val item = item()
        locals.install(item)
        assertEquals(registration(item, name = "My Editor"), written())
    }

    @Test
    fun `the exe is the package command, else the one top-level exe, and without one nothing is written`() = runTest {
        val (locals) = start()
        val item = item(dir = installDir("tool", "bin/tool.exe", "other.exe"), command = "bin/tool.exe")
        locals.install(item)
        assertEquals(registration(item), written())
        registry.clear()
        // Two top-level exes and no command, so no exe can be chosen.
        locals.install(item(channel = "2", dir = installDir("two", "a.exe", "b.exe")))
        locals.install(item(channel = "3", dir = installDir("none", *emptyArray())))
        assertEquals(noValues, written())
    }

    @Test
    fun `feed look-ups prefer the same build, package and OS, skip empty extensions and take false as an answer`() = runTest {
        val (_, updater) = start()
        val item = item(build = "2")
        val otherOs = feedItem("2", setOf("m"), false, os = "mac")
        val sameType = feedItem("1", setOf("a"), false)
        val sameBuild = feedItem("2", setOf("b"), true)
        // otherOs is skipped for its mac package, and sameBuild beats sameType, giving b and true.
        assertEquals(setOf("b"), updater.extractExtensionsFromFeed(item, listOf(otherOs, sameType, sameBuild)))
        assertEquals(true, updater.extractOpenWithFromFeed(item, listOf(otherOs, sameType, sameBuild)))
        val emptySameBuild = feedItem("2", emptySet(), null)
        // Empty extensions and a null flag are skipped, so both look-ups fall back to sameType: a,
        // and false kept as an answer.
        assertEquals(setOf("a"), updater.extractExtensionsFromFeed(item, listOf(emptySameBuild, sameType)))
        assertEquals(false, updater.extractOpenWithFromFeed(item, listOf(emptySameBuild, sameType)))
        val otherType = feedItem("2", setOf("c"), false, type = "Viewer")
        // A Viewer entry matches nothing, giving an empty set and true.
        assertEquals(emptySet<String>(), updater.extractExtensionsFromFeed(item, listOf(otherType)))
        assertEquals(true, updater.extractOpenWithFromFeed(item, listOf(otherType)))
    }

    @Test
    fun `the active item is the one of the build installed or changed to last, else the last one`() {
        val history = LocalApplicationsHistory()
        val first = item(build = "1")
        val last = item(build = "2")
        // lastBuild starts null, so no build matches and the last item wins.
        assertEquals(last, history.getActiveItem(listOf(first, last)))
        history.lastBuild = "1"
        assertEquals(first, history.getActiveItem(listOf(first, last)))
    }

    @Test
    fun `on another system nothing is written`() = runTest {
        every { OS.isWindows() } returns false
        val (locals) = start()
        locals.install(item())
        locals.refresh()
        // Compares the whole map, so not even empty keys may be created.
        assertEquals(emptyMap<String, Any>(), registry)
        verify(exactly = 0) { shell32.SHChangeNotify(any(), any(), any(), any()) }
    }
}
