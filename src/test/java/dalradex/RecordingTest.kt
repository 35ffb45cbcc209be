package dalradex

import ai.literal.core.R
import ai.literal.core.capture.*
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING
import stubs.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = getApplication()
    private lateinit var service: CaptureService
    private val recorder get() = shadowOf(service.recorder)

    private fun send(command: () -> Unit, done: () -> Boolean) {
        command()
        service = Host.nextService()
        Host.waitFor(done)
    }

    private fun startRefused(consent: Intent?, toast: String) = send({
        app.startService(Intent(app, CaptureService::class.java).setAction(CaptureService.ACTION_START)
            .putExtra("CaptureService.Extras.Key", consent))
    }) { ShadowToast.getTextOfLatestToast() == toast && recorder.state != STATE_RECORDING }

    private fun record(client: DalradexClientImpl) = send({
        client.startRecordingRequest()
        val consent = Host.nextActivity()
        assertTrue(consent is RecordingPermissionActivity)
        ConsentScreen.agree(consent)
    }) { recorder.state == STATE_RECORDING }.also {
        File(recorder.outputPath).writeText("abc") // as the device's encoder would
    }

    @Test
    fun commandsWaitForTheSessionThenRecordPauseResumeStopAndUpload() {
        val server = ServerStub()
        ApiClient.baseUrl = server.url
        val early = DalradexClientImpl(app, "", FeatureFlags(false, null))
        listOf(early::startRecordingRequest, early::pauseRecording, early::resumeRecording, early::stopRecording).forEach { it() }
        assertEquals(4, ShadowLog.getLogsForTag("Dalradex").count { it.msg.endsWith("session was not initialized.") })
        assertNull(shadowOf(app).nextStartedActivity ?: shadowOf(app).nextStartedService)
        startRefused(null, app.getString(R.string.literal_service_capture_session_not_ready))

        val client = DalradexClientImpl(app, "key", FeatureFlags(false, null))
        val log = ListenerLog()
        client.addListener(log)
        Host.waitFor { client.isSessionReady() }
        startRefused(Intent(), "Failed to start recorder. Please try again")

        record(client)
        val session = ComponentRegistry.get(SessionManager::class.java).session!!
        assertTrue(client.isRecordingPermissionGranted())
        assertEquals(File(service.filesDir, "${session.id}.mp4").path, recorder.outputPath)
        // Robolectric's recorder can't pause; the service must take both commands.
        send(client::pauseRecording) { recorder.state == STATE_RECORDING }
        send(client::resumeRecording) { recorder.state == STATE_RECORDING }
        send(client::stopRecording) { shadowOf(service).isStoppedBySelf }

        record(client)
        val stop = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Stop", stop.title)
        send(stop.actionIntent::send) { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf(session.remoteId, session.remoteId), log.uploaded)
        assertEquals(log.uploaded.map { "$it abc" }, server.videos.map { "${it.first} ${String(it.second)}" })
        assertEquals(1, ComponentRegistry.get(VideoCaptureNotifier::class.java).state)
    }
}
