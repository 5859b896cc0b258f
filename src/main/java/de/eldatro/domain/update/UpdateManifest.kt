/*
 * Describes one published update as read from manifest JSON, whose snake_case keys map onto these
 * properties.
 */
package de.eldatro.domain.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only versionName, versionCode, downloadUrl and sha256 lack defaults, so a manifest missing any
 * of them fails to decode; a missing channel becomes dev.
 */
@Serializable
data class UpdateManifest(
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("channel") val channel: String = "dev",
    @SerialName("apk_filename") val apkFilename: String = "",
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("sha256") val sha256: String,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("release_notes") val releaseNotes: String = "",
    @SerialName("published_at") val publishedAt: String = "",
    @SerialName("git_commit") val gitCommit: String = "",
)
