/*
 * Uploads one locally stored insight to the server during a sync pass and marks it synced when the
 * upload succeeds. The constructor gets the database from componentCache and keeps its insight
 * DAO. sync reads the insight id from syncData and passes it to fetchInsights. fetchInsights loads
 * the row, wraps it with the session's remote and local ids in an InsightRequest, and posts it
 * through RetryRunner.
 */
package dalradex

import ai.literal.core.database.LiteralDatabase
import ai.literal.core.model.Session
import ai.literal.core.model.json.InnerInsightJson
import ai.literal.core.model.json.InsightRequest
import ai.literal.core.model.json.sessions.AppJson
import android.content.Context
import androidx.annotation.CallSuper
import com.squareup.moshi.Moshi
import retrofit2.Retrofit

class InsightRepository(val retrofit: Retrofit, context: Context, moshi: Moshi) :
    SyncSource<AppJson> {

    private val Tag: String = InsightRepository::class.java.simpleName
    private val api: InsightApi = retrofit.create(InsightApi::class.java)
    private val dao: InsightDao

    /**
     * If no LiteralDatabase is cached, this throws IllegalStateException, so construction fails
     * before any sync can run.
     */
    init {
        val db =
            componentCache()[LiteralDatabase::class.java] as LiteralDatabase?
                ?: throw IllegalStateException("Cached component ${LiteralDatabase::class.java} could not be found.")
        dao = db.insightDao()
    }

    override fun tag(): String = Tag

    @CallSuper
    override suspend fun prepare(syncData: SyncData): SyncResult<*> {
        // Returns SyncResult.EMPTY without doing anything else, so the call at the start of sync
        // has no effect.
        return SyncResult.EMPTY
    }

    override fun supportsDelete(): Boolean {
        return true
    }

    override suspend fun sync(syncData: SyncData, session: Session): SyncResult<*> {
        prepare(syncData)
        // A null remoteId throws IllegalStateException; otherwise its value is used as the local
        // insight id for the DAO lookup.
        val localId = syncData.remoteId?.toLong() ?: throw IllegalStateException("Sync data is empty")
        return fetchInsights(localId, session)
    }

    suspend fun fetchInsights(localId: Long, session: Session): SyncResult<*> {
        val remoteSessionId = session.remoteId
        val localSessionId = session.id
        // An insight missing from the DAO yields SyncResult.EMPTY, and no network call is made.
        val insight = dao.findByLocalId(localId) ?: return SyncResult.EMPTY
        val insightRequest = InsightRequest(
            remoteSessionId,
            InnerInsightJson(localSessionId, insight.kind, insight.payload, null, insight.timestamp)
        )

        val response = RetryRunner.run { api.postInsight(insightRequest) }

        // Mark the local insight as synced once the upload succeeded
        return response.collect { success, _ ->
            if (success) {
                dao.markSynced(localId)
            }
        }
    }
}
