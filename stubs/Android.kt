// Stand-ins for the system's screen capture consent screen and for the host's delivery of the
// activities and services started, which Robolectric only records.
package stubs

import ai.literal.core.capture.CaptureService
import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.lang.reflect.Proxy

object ConsentScreen {
    fun agree(activity: Activity) {
        val token = object : Binder() {
            // Unlike a system projection, every Boolean call answers true; other calls echo their
            // first argument, else 0 for Int or null.
            val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
                if (method.returnType == Boolean::class.java) true else args?.get(0) ?: 0.takeIf { method.returnType == Int::class.java }
            } as IInterface

            override fun queryLocalInterface(descriptor: String) = projection
        }
        val result = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }
}

object Host {
    private var service: ServiceController<CaptureService>? = null

    fun nextActivity(): Activity {
        val intent = shadowOf(getApplication()).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    // Like Android, keeps one CaptureService until it stops itself.
    fun nextService(): CaptureService {
        val intent = shadowOf(getApplication()).nextStartedService
        val controller = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            ?: Robolectric.buildService(CaptureService::class.java, intent).create()
        service = controller
        // Each start sends startId 0, whereas Android gives every start a new positive id.
        return controller.withIntent(intent).startCommand(0, 0).get()
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("Timed out")
    }
}
