/*
 * Runs three scenarios in turn inside one test: speech, widget and torch. It prints a trace
 * instead of asserting anything. Inputs come from system properties, with a default for each. The
 * speech part owns its activity. The widget and torch parts work on the shared Robolectric
 * application. Each line marked with an arrow or indent shows a channel call, an answer or a
 * callback in the order it happened.
 */
package com.garderex.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.ImageView
import android.widget.TextView
import dev.renravex.mobile_scanner.AutoTorch
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app with Robolectric as Android and plays the hosts that are not here: the Dart side
 * of the speech channel, the TTS engine and the recognition service, the home screen that shows the
 * streak widget, and the scanner's camera code that drives AutoTorch.
 * Run it with: mvn -q test -Dtest=RunApp (-Dsay, -Dallow, -Dhear, -Dmood, -Dcount, -Dcharacter, -Dlux).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
  /**
   * An empty property value is still used as given; it is not replaced by the default. For
   * example, -Dhear= takes the timeout branch below.
   */
  private fun arg(name: String, default: String) = System.getProperty(name) ?: default

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun run() {
    speech()
    widget()
    torch()
  }

  private fun speech() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    // Prints the call and whichever answer comes back, where the tests instead record answers in a
    // list.
    fun call(method: String, arguments: Any?) {
      println("dart -> $method $arguments")
      messenger.send("com.garderex.app/speech", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) = println("  answer: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          println("  error: $errorCode ($errorMessage)")
        override fun notImplemented() = println("  not implemented")
      })
    }
    // Idles first so posted progress callbacks arrive, then clears the list so each step prints
    // only its own callbacks.
    fun sentBack() {
      idle()
      messenger.received.forEach { println("  channel <- ${it.method} ${it.arguments}") }
      messenger.received.clear()
    }

    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    val engine = shadowOf(tts)
    // As in MainActivityTest, exactly one Chilean voice is offline; the others differ by country
    // or need the network.
    listOf(
      Voice("es-cl-local", Locale("es", "CL"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()),
      Voice("es-es-local", Locale("es", "ES"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()),
      Voice("es-cl-network", Locale("es", "CL"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()),
    ).forEach(ShadowTextToSpeech::addVoice)
    engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    val settings = ReflectionHelpers.getField<Bundle>(tts, "mParams")!!
    // Rate and pitch are kept as ints scaled by 100, so dividing by 100f prints them as
    // speech-rate multipliers.
    println("engine ready: language ${engine.currentLanguage}, voice ${engine.currentVoice?.name}, " +
      "rate ${settings.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) / 100f}, " +
      "pitch ${settings.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH) / 100f}")

    val say = arg("say", "Hola, hoy cuidaste tu racha.")
    call("speak", mapOf("text" to say, "volume" to 0.8, "id" to 1))
    println("  engine speaks \"${engine.lastSpokenText}\" at volume " +
      ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    // The range covers the first word. With the default text, "Hola," gives an end of 5.
    engine.utteranceProgressListener.onRangeStart("garderex:1", 0, say.substringBefore(' ').length, 0)
    sentBack()

    // The answer to this call is printed only once the utterance ends, which happens during the
    // idle inside sentBack.
    call("speakWait", say)
    println("  waiting for the utterance to end")
    sentBack()

    val application = RuntimeEnvironment.getApplication()
    shadowOf(application.packageManager).addResolveInfoForIntent(
      Intent(RecognitionService.SERVICE_INTERFACE),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "recognizer"; name = "Service" } },
    )
    call("listen", null)
    // The safe call skips this block if no permission prompt was shown; the grant applies every
    // permission the activity asked for.
    shadowOf(activity).lastRequestedPermission?.let { request ->
      val allow = arg("allow", "yes") == "yes"
      println("  microphone prompt answered ${if (allow) "allow" else "deny"}")
      if (allow) shadowOf(application).grantPermissions(*request.requestedPermissions)
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        intArrayOf(if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }
    // The safe call skips this block when no recognizer was created, for example after the prompt
    // was denied.
    ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { recognizer ->
      val hear = arg("hear", "Me siento feliz")
      println("  the recognizer hears \"$hear\"")
      // An empty hear value simulates silence through ERROR_SPEECH_TIMEOUT instead of delivering
      // an empty transcript.
      if (hear.isEmpty()) shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
      else shadowOf(recognizer).triggerOnResults(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(hear))
      })
    }

    // This speakWait is left pending on purpose, so the destroy below shows it being answered at
    // shutdown.
    call("speakWait", say)
    println("app closes")
    controller.pause().stop().destroy()
    println("  engine shut down: ${engine.isShutdown}")
  }

  private fun widget() {
    val context = RuntimeEnvironment.getApplication()
    // The date comes from the provider's own today(), so the lookup for today's entry matches it.
    val day = JSONObject().put("date", StreakWidgetProvider.today()).put("mood", arg("mood", "happy"))
      .put("count", arg("count", "3").toInt())
    // commit() writes synchronously, so the provider sees the data when createWidget runs its
    // update.
    context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
      .putString("days", JSONArray().put(day).toString())
      .putString("character", arg("character", "nilo"))
      .commit()
    val widgets = shadowOf(AppWidgetManager.getInstance(context))
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    // Creating the widget runs the provider's update, which fills the views and schedules the
    // next-update alarm read in show().
    val id = widgets.createWidget(StreakWidgetProvider::class.java, R.layout.streak_widget)
    fun show() {
      val view = widgets.getViewFor(id)
      // The image is identified by the resource entry name of the id its drawable was created
      // from.
      val image = shadowOf(view.findViewById<ImageView>(R.id.streak_image)!!.drawable).createdFromResId
      println("widget: count ${view.findViewById<TextView>(R.id.streak_count)!!.text}, " +
        "image ${context.resources.getResourceEntryName(image)}, description \"${view.contentDescription}\"")
      view.performClick()
      // nextStartedActivity consumes the intent, so each show() prints only its own tap.
      println("  a tap opens ${shadowOf(context).nextStartedActivity?.component?.className}")
      println("  next update at ${Date(alarms.peekNextScheduledAlarm()!!.triggerAtTime)}")
    }
    show()
    println("the alarm fires")
    // Firing the alarm triggers another update; idle delivers it before the views are shown again.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    idle()
    show()
  }

  private fun torch() {
    val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
    val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    shadowOf(sensors).addSensor(light)
    // The callback applies each requested state at once by calling onApplied straight away.
    val torch = AutoTorch(sensors) { enabled, onApplied ->
      println("  torch ${if (enabled) "on" else "off"}")
      onApplied()
    }
    println("torch: start answers ${torch.start()}")
    // According to the thresholds AutoTorchTest checks, the default readings turn the torch on at
    // 10, leave it on at 100, turn it off at 600 and on again at 30.
    for (lux in arg("lux", "10,100,600,30").split(',').map { it.trim().toFloat() }) {
      println("light $lux lux")
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(lux)).build())
    }
    torch.stop()
    println("preview restarts: resume")
    // After stop, resume resends the last wanted state, which is on after the final reading of 30.
    torch.resume()
  }
}
