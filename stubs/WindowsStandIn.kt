// A stand-in for Windows, for the tests only: Windows, its registry and its shell can't be had on
// these machines. OS.isWindows() answers true, jna-platform's Advapi32Util registry calls are served
// from an in-memory map of key paths to their values, and shell32 is a mock that records its calls.
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.platform.win32.Advapi32Util
import io.mockk.clearMocks
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkObject
import io.mockk.mockkStatic
import java.util.SortedMap
import java.util.TreeMap

object WindowsStandIn {
    /** Key path to the key's values by name, both case-insensitive as in the registry. */
    val registry = TreeMap<String, SortedMap<String, String>>(String.CASE_INSENSITIVE_ORDER)
    val shell32 = mockk<Win32Shell32>(relaxed = true)

    private fun subKeys(key: String) = registry.keys.filter { it.startsWith("$key\\", ignoreCase = true) }
        .map { it.substring(key.length + 1) }.filter { '\\' !in it }

    /** Starts every test on an empty registry. */
    fun install() {
        registry.clear()
        clearMocks(shell32)
        mockkObject(OS)
        every { OS.isWindows() } returns true
        mockkObject(Win32Shell32)
        every { Win32Shell32.INSTANCE } returns shell32
        mockkStatic(Advapi32Util::class)
        every { Advapi32Util.registryKeyExists(any(), any()) } answers { secondArg<String>() in registry }
        every { Advapi32Util.registryCreateKey(any(), any<String>()) } answers {
            val parts = secondArg<String>().split('\\')
            for (i in parts.indices) {
                registry.getOrPut(parts.take(i + 1).joinToString("\\")) { sortedMapOf(String.CASE_INSENSITIVE_ORDER) }
            }
            true
        }
        every { Advapi32Util.registrySetStringValue(any(), any<String>(), any(), any()) } answers {
            registry.getValue(secondArg())[thirdArg()] = arg(3)
        }
        every { Advapi32Util.registryValueExists(any(), any(), any()) } answers {
            registry[secondArg()]?.containsKey(thirdArg()) == true
        }
        every { Advapi32Util.registryGetStringValue(any(), any<String>(), any()) } answers {
            registry.getValue(secondArg()).getValue(thirdArg())
        }
        every { Advapi32Util.registryGetKeys(any(), any()) } answers { subKeys(secondArg()).toTypedArray() }
        every { Advapi32Util.registryDeleteKey(any(), any<String>()) } answers {
            // As in the registry, a key with subkeys can't be deleted.
            check(subKeys(secondArg()).isEmpty())
            registry.remove(secondArg()); Unit
        }
        every { Advapi32Util.registryDeleteValue(any(), any<String>(), any()) } answers {
            registry.getValue(secondArg()).remove(thirdArg<String>()); Unit
        }
    }
}
