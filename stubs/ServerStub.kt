// Stand-in for the SDK's server on localhost: new sessions get fresh ids, insights and videos are
// kept under their session, a request without an API key is refused.
package stubs

import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.*

class ServerStub : Dispatcher() {
    val url = MockWebServer().also { it.dispatcher = this }.url("/").toString()
    val insights = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val videos = CopyOnWriteArrayList<Pair<String, ByteArray>>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.split('/')
        val ok = MockResponse()
        return when {
            request.getHeader("X-Api-Key").isNullOrEmpty() -> ok.setResponseCode(401)
            request.path == "/sessions" -> UUID.randomUUID().toString().let {
                insights[it] = CopyOnWriteArrayList()
                ok.setBody("{\"id\":\"$it\"}")
            }
            path[1] == "insights" -> JSONObject(request.body.readUtf8()).let {
                insights[it.optString("sessionId")]?.add(it.getJSONObject("insight")) ?: return ok.setResponseCode(404)
                ok
            }
            insights.containsKey(path[2]) -> {
                val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
                videos += path[2] to MultipartReader(request.body, boundary).nextPart()!!.body.readByteArray()
                ok
            }
            else -> ok.setResponseCode(404)
        }
    }
}
