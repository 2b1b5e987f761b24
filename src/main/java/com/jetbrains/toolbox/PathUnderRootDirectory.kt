/*
 * Resolves path against root with Kotlin's File.resolve.
 */
package com.jetbrains.toolbox

import java.io.File

fun getPathUnderRootDirectory(root: File, path: String): File = root.resolve(path)
