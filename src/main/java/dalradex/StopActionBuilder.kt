/*
 * Adds a stop action to a capture notification. Used as a function on a
 * NotificationCompat.Builder, it attaches the stop icon, a localized label and stopPendingIntent.
 */
package dalradex

import ai.literal.core.R
import ai.literal.core.capture.CaptureService
import androidx.core.app.NotificationCompat

class StopActionBuilder(private val captureService: CaptureService) :
    (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        with(captureService) {
            with(notificationHelper) {
                builder.addAction(
                    R.drawable.literal_icon_stop,
                    captureService.getString(R.string.literal_notification_capture_action_stop),
                    stopPendingIntent
                )
            }
        }
    }
}
