/*
 * Lists the registry hives with their JNA roots; only the current user's.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.platform.win32.WinReg

object Win32Registry {
    enum class Hive(val root: WinReg.HKEY) {
        HKCU(WinReg.HKEY_CURRENT_USER)
    }
}
