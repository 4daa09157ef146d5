package dev.renravex.mobile_scanner

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Ambient torch control. The ambient-light sensor turns the torch on when
 * it is dark enough and off when it is light again. Two thresholds
 * (hysteresis) keep the torch from flickering between them.
 */
class AutoTorch(
    private val sensorManager: SensorManager?,
    private val setTorch: (enabled: Boolean, onApplied: () -> Unit) -> Unit,
) : SensorEventListener {

    companion object {
        const val BRIGHT_ENOUGH_LUX = 450f
        const val TOO_DARK_LUX = 45f
        const val TORCH_STATE_AUTO = 2
    }

    private var wanted: Boolean? = null
    private var applied: Boolean? = null
    private var isListening = false

    fun isListening(): Boolean = isListening

    fun start(): Boolean {
        if (isListening) return true
        // Returns false when there is no sensor manager or no light sensor.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return false
        isListening = sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL,
        )
        return isListening
    }

    fun stop() {
        if (!isListening) return
        sensorManager?.unregisterListener(this)
        isListening = false
    }

    /** Re-asserts the wanted torch state after the preview restarts. */
    fun resume() {
        start()
        // Clearing applied forces the wanted state to be sent again, even if it is unchanged.
        applied = null
        sendTorch()
    }

    override fun onSensorChanged(event: SensorEvent) {
        onLightChanged(event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    internal fun onLightChanged(lux: Float) {
        // Between 45 and 450 lux the last wanted state is kept, so 100 lux after darkness leaves
        // the torch on.
        val enabled = when {
            lux <= TOO_DARK_LUX -> true
            lux >= BRIGHT_ENOUGH_LUX -> false
            else -> return
        }
        wanted = enabled
        sendTorch()
    }

    private fun sendTorch() {
        val enabled = wanted ?: return
        if (enabled == applied) return
        // Marked before the call so repeated readings don't resend while a request is pending.
        applied = enabled
        setTorch(enabled) {
            // Clears the mark only if no newer state was sent meanwhile, so a later matching
            // reading is sent again.
            if (applied == enabled) applied = null
        }
    }
}
