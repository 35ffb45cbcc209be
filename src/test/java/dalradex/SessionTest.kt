package dalradex

import ai.literal.core.database.LiteralDatabase
import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import stubs.*

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = getApplication()
    private val flags = FeatureFlags(false, null)

    private fun syncedPending(): List<Long> {
        var done = false
        ComponentRegistry.get(SyncRequester::class.java).requestSync { done = true }
        Host.waitFor { done }
        return ComponentRegistry.get(LiteralDatabase::class.java).insightDao().pending()
    }

    @Test
    fun sessionReachesListenersAndEachEventIsUploadedOnceByTheSyncRules() {
        val server = ServerStub()
        ApiClient.baseUrl = server.url
        val client = DalradexClientImpl(app, "key", flags)
        val told = ListenerLog()
        val removed = ListenerLog()
        client.addListener(told)
        client.addListener(removed)
        client.removeListener(removed)
        Host.waitFor { told.ready.isNotEmpty() }
        val session = ComponentRegistry.get(SessionManager::class.java).session!!
        assertTrue(client.isSessionReady() && !client.isSessionInvalid() && removed.ready.isEmpty())
        assertEquals(listOf(session.remoteId), told.ready)

        client.sendAnalytics("buy", mapOf("sku" to "a"))
        client.sendAnalytics("open", Bundle().apply { putString("sku", "b") })
        client.sendAnalytics("share", JSONObject().put("sku", "c"))
        val sent = server.insights[session.remoteId]!!
        Host.waitFor { sent.size == 3 }
        assertEquals(listOf<Long>(), syncedPending())
        assertEquals(setOf("buy a", "open b", "share c"), sent.map { "${it["kind"]} ${JSONObject(it.getString("payload"))["sku"]}" }.toSet())
        assertTrue(sent.all { it.getLong("sessionId") == session.id })

        DalradexClientImpl(app, "", flags).sendAnalytics("refused", mapOf<String, Any?>())
        Host.waitFor { syncedPending().size == 1 }
        assertEquals(3, sent.size)
        val repository = ComponentRegistry.get(InsightRepository::class.java)
        assertSame(SyncResult.EMPTY, runBlocking { repository.sync(SyncData("999"), session) })
    }
}
