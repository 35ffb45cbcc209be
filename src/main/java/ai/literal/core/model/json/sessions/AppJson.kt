package ai.literal.core.model.json.sessions

data class AppJson(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val device: String,
    val osVersion: String,
    val deviceName: String?,
    val buildTag: String,
    val installer: String
)

data class SessionJson(val id: String)
