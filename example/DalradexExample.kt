// The example: a host app's run of the SDK under Robolectric, against the server stand-in.
package example

import android.app.Activity
import dalradex.*
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import stubs.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DalradexExample {
    @Test
    fun run() {
        val server = ServerStub()
        ApiClient.baseUrl = server.url
        buildActivity(Activity::class.java).setup()
        val client = DalradexClientImpl(getApplication(), "demo-key", FeatureFlags(true, null))
        val listener = ListenerLog()
        client.addListener(listener)
        BuildInfo.instance!!.run { println("BuildInfo: $device, $deviceName, $buildTag, $installerPackageName") }
        println("isInitialized: ${client.isInitialized()}; windows hooked: ${WindowHooks.attachedViews}")
        Host.waitFor { client.isSessionReady() }
        client.sendAnalytics("app_open", mapOf("screen" to "home"))
        client.sendAnalytics("purchase", JSONObject().put("sku", "demo-1"))
        Host.waitFor { server.insights.values.sumOf { it.size } == 2 }

        client.startRecordingRequest()
        ConsentScreen.agree(Host.nextActivity())
        val service = Host.nextService()
        val recorder = shadowOf(service.recorder)
        println("isRecordingPermissionGranted: ${client.isRecordingPermissionGranted()}, recording to ${recorder.outputPath}")
        File(recorder.outputPath).writeText("demo video")
        for (command in listOf(client::pauseRecording, client::resumeRecording, client::stopRecording)) {
            command()
            Host.nextService()
            println("${command.name}: recorder state ${recorder.state}")
        }
        Host.waitFor { shadowOf(service).isStoppedBySelf }
        println("Listener told: session ${listener.ready}, video uploaded ${listener.uploaded}")
        println("Server received insights ${server.insights} and videos ${server.videos.map { String(it.second) }}")
    }
}
