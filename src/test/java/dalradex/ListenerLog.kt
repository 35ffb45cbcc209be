package dalradex

import ai.literal.core.client.base.DalradexListener
import java.util.concurrent.CopyOnWriteArrayList

class ListenerLog : DalradexListener {
    val ready = CopyOnWriteArrayList<String>()
    val uploaded = CopyOnWriteArrayList<String>()

    override fun onSessionReady(sessionId: String) {
        ready += sessionId
    }

    override fun onVideoUploaded(sessionId: String) {
        uploaded += sessionId
    }
}
