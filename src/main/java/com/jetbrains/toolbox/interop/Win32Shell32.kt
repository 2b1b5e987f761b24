package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface Win32Shell32 : Library {
    fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)

    companion object {
        /** Loaded on first use, so that nothing loads shell32 on another system. */
        val INSTANCE: Win32Shell32 by lazy { Native.load("shell32", Win32Shell32::class.java) }
    }
}
