/*
 * Wraps jna-platform's Advapi32Util for string registry values, checking existence first, so that
 * reads, lists and deletes of missing keys or values give null, an empty list or no action.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.platform.win32.Advapi32Util

/** String values and keys of the Windows registry; "" names a key's default value. */
object Win32Integration {
    fun writeRegValue(hive: Win32Registry.Hive, key: String, name: String, value: String) {
        // Creates the key and any missing parents first, because a value can only be set on an
        // existing key.
        Advapi32Util.registryCreateKey(hive.root, key)
        Advapi32Util.registrySetStringValue(hive.root, key, name, value)
    }

    fun readRegValue(hive: Win32Registry.Hive, key: String, name: String): String? =
        if (Advapi32Util.registryValueExists(hive.root, key, name))
            Advapi32Util.registryGetStringValue(hive.root, key, name) else null

    fun listRegKeys(hive: Win32Registry.Hive, key: String): List<String> =
        if (Advapi32Util.registryKeyExists(hive.root, key))
            Advapi32Util.registryGetKeys(hive.root, key).toList() else emptyList()

    fun deleteRegKeyRecursively(hive: Win32Registry.Hive, key: String) {
        if (!Advapi32Util.registryKeyExists(hive.root, key)) return
        // Subkeys are removed first, depth first, because the registry will not delete a key that
        // still has subkeys.
        for (subKey in listRegKeys(hive, key)) deleteRegKeyRecursively(hive, "$key\\$subKey")
        Advapi32Util.registryDeleteKey(hive.root, key)
    }

    fun deleteRegValue(hive: Win32Registry.Hive, key: String, name: String) {
        if (Advapi32Util.registryValueExists(hive.root, key, name))
            Advapi32Util.registryDeleteValue(hive.root, key, name)
    }
}
