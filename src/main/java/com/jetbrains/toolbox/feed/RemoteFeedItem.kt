/*
 * Serializable feed model: each item names its build, its application type and a package for one
 * OS, plus optional file extensions and an Open With flag.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

enum class ApplicationPackageType { Run, Copy }

@Serializable
data class ApplicationPackage(val type: ApplicationPackageType, val os: String, val command: String = "")

/** One application build that the remote feed offers. */
@Serializable
data class RemoteFeedItem(
    val name: String,
    val version: String,
    val build: String,
    val applicationType: String,
    val `package`: ApplicationPackage,
    val fileExtensions: Set<String>? = null,
    val addToOpenWith: Boolean? = null
)
