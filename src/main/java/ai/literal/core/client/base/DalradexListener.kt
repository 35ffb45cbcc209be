package ai.literal.core.client.base

interface DalradexListener {
    fun onSessionReady(sessionId: String)
    fun onVideoUploaded(sessionId: String)
}
