/*
 * Tells whether the JVM runs on Windows, from os.name.
 */
package com.jetbrains.toolbox

object OS {
    fun isWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
