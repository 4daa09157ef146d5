/*
 * Feeds light readings to AutoTorch through the shadow sensor manager and records each torch state
 * it requests. Each test sends its readings only after start(), and only once the light sensor has
 * been added. The thresholds show hysteresis: 45 lux or less turns the torch on, 450 or more turns
 * it off, and readings between leave it unchanged.
 */
package dev.renravex.mobile_scanner

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AutoTorchTest {
  private val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
  private val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
  private val torchCalls = mutableListOf<Boolean>()
  /**
   * The callback acknowledges every request at once, so any later request is never held back
   * waiting for an earlier one.
   */
  private val torch = AutoTorch(sensors) { enabled, onApplied -> torchCalls += enabled; onApplied() }

  private fun reading(vararg lux: Float) = lux.forEach {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(it)).build())
  }

  @Test
  fun switchesTheTorchByAmbientLight() {
    shadowOf(sensors).addSensor(light)
    assertTrue(torch.start())
    reading(45f, 450f)
    assertEquals(listOf(true, false), torchCalls)
  }

  @Test
  fun keepsTheStateBetweenThresholds() {
    shadowOf(sensors).addSensor(light)
    torch.start()
    // 46 and 449 lie between the thresholds and change nothing; 10 turns the torch on, and 100 and
    // 449 keep it on.
    reading(46f, 449f, 10f, 100f, 449f)
    assertEquals(listOf(true), torchCalls)
  }

  @Test
  fun startFailsWithoutALightSensor() {
    assertFalse(torch.start())
    assertFalse(torch.isListening())
  }

  @Test
  fun stopThenResumeResendsTheWantedState() {
    shadowOf(sensors).addSensor(light)
    torch.start()
    reading(10f)
    torch.stop()
    // After stop the listener is unregistered, so the 600 lux reading is ignored and resume
    // resends the on state.
    assertFalse(shadowOf(sensors).hasListener(torch))
    reading(600f)
    torch.resume()
    assertEquals(listOf(true, true), torchCalls)
  }
}
