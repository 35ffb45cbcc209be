package dalradex

import ai.literal.core.database.LiteralDatabase
import ai.literal.core.model.Session
import ai.literal.core.model.json.InsightRequest
import ai.literal.core.model.json.sessions.*
import android.app.Application
import android.content.*
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.*
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.*
import java.io.IOException

class ApiClient(apiKey: String, moshi: Moshi) {
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("X-Api-Key", apiKey).build())
        }.build())
        .addConverterFactory(MoshiConverterFactory.create(moshi.newBuilder().add(KotlinJsonAdapterFactory()).build()))
        .build()

    companion object {
        /** The server's address; set it before the first client is created. */
        var baseUrl = "http://localhost:8080/"
    }
}

interface InsightApi {
    @POST("insights")
    suspend fun postInsight(@Body request: InsightRequest): Response<Unit>
}

interface SessionApi {
    @POST("sessions")
    suspend fun createSession(@Body app: AppJson): Response<SessionJson>

    @Multipart
    @POST("sessions/{id}/video")
    suspend fun uploadVideo(@Path("id") id: String, @Part video: MultipartBody.Part): Response<Unit>
}

object RetryRunner {
    /** Runs [call] up to three times while it throws IOException, rethrowing the last one. */
    suspend fun <T> run(call: suspend () -> Response<T>): Response<T> {
        repeat(2) {
            try {
                return call()
            } catch (e: IOException) {
                // tried again
            }
        }
        return call()
    }
}

fun <T> Response<T>.collect(block: (success: Boolean, body: T?) -> Unit): SyncResult<T> {
    block(isSuccessful, body())
    return SyncResult(isSuccessful, body())
}

class SyncData(val remoteId: String?)

class SyncResult<T>(val success: Boolean, val data: T?) {
    companion object {
        val EMPTY = SyncResult<Nothing>(false, null)
    }
}

interface SyncSource<T> {
    fun tag(): String
    suspend fun prepare(syncData: SyncData): SyncResult<*>
    fun supportsDelete(): Boolean
    suspend fun sync(syncData: SyncData, session: Session): SyncResult<*>
}

class Insight(val id: Long, val kind: String, val payload: String, val timestamp: Long)

class InsightDao(private val db: SQLiteOpenHelper) {
    fun insert(kind: String, payload: String, timestamp: Long): Long =
        db.writableDatabase.insert("insights", null, ContentValues().apply {
            put("kind", kind)
            put("payload", payload)
            put("timestamp", timestamp)
        })

    fun findByLocalId(id: Long): Insight? =
        db.readableDatabase.rawQuery("SELECT kind, payload, timestamp FROM insights WHERE id = ?", arrayOf("$id")).use {
            if (it.moveToFirst()) Insight(id, it.getString(0), it.getString(1), it.getLong(2)) else null
        }

    fun markSynced(id: Long) {
        db.writableDatabase.execSQL("UPDATE insights SET synced = 1 WHERE id = ?", arrayOf(id))
    }

    fun pending(): List<Long> =
        db.readableDatabase.rawQuery("SELECT id FROM insights WHERE synced = 0 ORDER BY id", null).use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
        }
}

class SessionManager private constructor() {
    @Volatile
    var session: Session? = null

    fun isReady() = session?.remoteId != null

    companion object {
        private var instance: SessionManager? = null

        @Synchronized
        fun get(context: Context, moshi: Moshi) = instance ?: SessionManager().also { instance = it }
    }
}

class SdkSessionConnector(retrofit: Retrofit, application: Application, private val clientManager: ClientManager) {
    private val api = retrofit.create(SessionApi::class.java)

    suspend fun connect() {
        val app = with(ComponentRegistry.get(BuildInfo::class.java)) {
            AppJson(packageName, versionName, versionCode, device, osVersion, deviceName, buildTag, installerPackageName)
        }
        val response = RetryRunner.run { api.createSession(app) }
        val json = checkNotNull(response.body()) { "Session refused: ${response.code()}" }
        ComponentRegistry.get(SessionManager::class.java).session = Session(System.currentTimeMillis(), json.id)
        clientManager.listeners.forEach { it.onSessionReady(json.id) }
    }
}

class SyncRequester(context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    fun requestSync(onDone: () -> Unit) {
        scope.launch {
            mutex.withLock {
                try {
                    val sessionManager = ComponentRegistry.get(SessionManager::class.java)
                    if (!sessionManager.isReady()) ComponentRegistry.get(SdkSessionConnector::class.java).connect()
                    val repository = ComponentRegistry.get(InsightRepository::class.java)
                    for (id in ComponentRegistry.get(LiteralDatabase::class.java).insightDao().pending()) {
                        repository.sync(SyncData(id.toString()), sessionManager.session!!)
                    }
                } catch (e: Exception) {
                    Log.w("Dalradex", "Sync failed", e)
                }
            }
            onDone()
        }
    }
}

interface InsightEngine {
    fun record(kind: String, properties: Map<String, Any?>)
}

class DefaultInsightEngine(private val syncRequester: SyncRequester, moshi: Moshi, private val dao: InsightDao) :
    InsightEngine {
    private val adapter = moshi.adapter(Map::class.java)

    override fun record(kind: String, properties: Map<String, Any?>) {
        dao.insert(kind, adapter.toJson(properties), System.currentTimeMillis())
        syncRequester.requestSync {}
    }
}

class InternalState {
    @Suppress("DEPRECATION")
    fun sendAnalytics(eventName: String, properties: Bundle) =
        sendAnalytics(eventName, properties.keySet().associateWith { properties.get(it) })

    fun sendAnalytics(eventName: String, properties: JSONObject) =
        sendAnalytics(eventName, properties.keys().asSequence().associateWith { properties.opt(it) })

    fun sendAnalytics(eventName: String, properties: Map<String, Any?>) =
        ComponentRegistry.get(InsightEngine::class.java).record(eventName, properties)
}
