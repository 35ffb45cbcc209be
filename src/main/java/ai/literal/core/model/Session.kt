package ai.literal.core.model

data class Session(val id: Long, val remoteId: String?)
