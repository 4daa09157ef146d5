/*
 * Drives MainActivity under Robolectric by playing the Dart side of the speech channel and by
 * firing the callbacks of the shadow TTS engine and speech recognizer by hand. Each test builds a
 * fresh activity when its fields initialise. ready() has to run before anything reaches the
 * engine. answers collects every channel reply in arrival order, so one list comparison checks
 * both the results and their order. sentBack() reads the calls the activity invokes back on the
 * messenger.
 */
package com.garderex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs create, start and resume, so onCreate has registered the channel handler and
   * built the engine before the fields below read them.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
  /**
   * The activity is expected to create a TextToSpeech during setup; the !! fails the test at
   * construction if it did not.
   */
  private val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
  private val engine = shadowOf(tts)
  /**
   * Each Result callback appends one entry: the success value, "error <code>", or "not
   * implemented". A null success therefore shows up as a null element.
   */
  private val answers = mutableListOf<Any?>()

  /**
   * If no handler is registered under this channel name, the messenger answers notImplemented
   * itself.
   */
  private fun call(method: String, arguments: Any? = null) =
    messenger.send("com.garderex.app/speech", MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answers += result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode" }
      override fun notImplemented() { answers += "not implemented" }
    })

  /**
   * Reports successful engine initialisation; until this runs, the tests expect speak requests to
   * be held rather than spoken.
   */
  private fun ready() = engine.onInitListener.onInit(TextToSpeech.SUCCESS)

  /**
   * Runs tasks posted to the main looper, which is where the progress callbacks reach the channel.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun sentBack() = messenger.received.map { it.method to it.arguments }

  /**
   * Every voice is Spanish with normal latency and no features; only the country, quality and
   * network flag vary.
   */
  private fun voice(name: String, country: String, quality: Int, network: Boolean = false) =
    ShadowTextToSpeech.addVoice(Voice(name, Locale("es", country), quality, Voice.LATENCY_NORMAL, network, emptySet()))

  /**
   * Reads the volume from the params of the last speak; the !! fails if nothing was spoken.
   */
  private fun volume() = ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME)

  /**
   * The expected choice follows from the four voices. The ES voice is dropped by country and the
   * CL network voice by needing the network. Of the two remaining Chilean offline voices,
   * QUALITY_HIGH beats QUALITY_NORMAL, so es-cl-high wins.
   */
  @Test
  fun readAloudWithChileanOfflineVoiceAndReportsProgress() {
    voice("es-es-offline", "ES", Voice.QUALITY_VERY_HIGH)
    voice("es-cl-network", "CL", Voice.QUALITY_VERY_HIGH, network = true)
    voice("es-cl-normal", "CL", Voice.QUALITY_NORMAL)
    voice("es-cl-high", "CL", Voice.QUALITY_HIGH)
    ready()
    call("speak", mapOf("text" to "Hola Luma", "volume" to 0.5, "id" to 7))
    // The utterance id carries the request id after the colon, which is why the range and done
    // payloads below contain id 7.
    engine.utteranceProgressListener.onRangeStart("garderex:7", 0, 4, 0)
    idle()

    // speak answers success(null) at once, without waiting for the utterance to finish.
    assertEquals(listOf(null), answers)
    assertEquals("Hola Luma", engine.lastSpokenText)
    assertEquals(0.5f, volume())
    assertEquals(Locale("es", "CL"), engine.currentLanguage)
    assertEquals("es-cl-high", engine.currentVoice!!.name)
    // Rate and pitch are read from the engine's private mParams Bundle through reflection.
    val settings = ReflectionHelpers.getField<Bundle>(tts, "mParams")!!
    assertEquals(90, settings.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    assertEquals(112, settings.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
    assertEquals(
      listOf("range" to mapOf("start" to 0, "end" to 4, "id" to 7), "done" to mapOf("id" to 7)),
      sentBack(),
    )
  }

  @Test
  fun keepsLatestRequestUntilReadyClampsVolumeAndOmitsMissingId() {
    // The first request passes a bare string as the arguments; the second passes a map. Both forms
    // are accepted.
    call("speak", "primero")
    call("speak", mapOf("text" to "segundo", "volume" to 1.5))
    // Before init nothing reaches the engine. After ready() only the latest held request is
    // spoken, and its volume of 1.5 is clamped to 1.
    assertNull(engine.lastSpokenText)
    ready()
    assertEquals(listOf("segundo"), engine.spokenTextList)
    assertEquals(1f, volume())

    // An utterance id with no colon carries no id, so the range map has no id key and done is sent
    // with null.
    engine.utteranceProgressListener.onRangeStart("garderex", 0, 7, 0)
    idle()
    assertEquals(listOf("range" to mapOf("start" to 0, "end" to 7), "done" to null), sentBack())
  }

  @Test
  fun speakWaitAnswersWhenTheUtteranceEnds() {
    call("speakWait", "hola")
    // Unlike speak, speakWait is not held before init; it fails at once with voice_unavailable.
    assertEquals(listOf<Any?>("error voice_unavailable"), answers)
    ready()
    call("speakWait", "uno")
    call("speakWait", "dos")
    // Before idle, only one of the two waits has been answered; the other answer arrives once
    // idle() lets the engine's completion run.
    assertEquals(listOf("error voice_unavailable", null), answers)
    idle()
    assertEquals(listOf("error voice_unavailable", null, null), answers)

    // A plain speak flushes the wait utterance, which the engine then reports only with onStop.
    answers.clear()
    call("speakWait", "tres")
    call("speak", "cuatro")
    engine.utteranceProgressListener.onStop("garderex-wait", true)
    // The first null is speak's immediate answer. The second is the wait caller, answered from
    // onStop on the garderex-wait utterance.
    assertEquals(listOf(null, null), answers)
  }

  @Test
  fun stopDropsTheKeptRequestAndAnswersTheWaitingCaller() {
    // A stop before init discards the held speak, so nothing is spoken when the engine becomes
    // ready.
    call("speak", "guardado")
    call("stop")
    ready()
    assertNull(engine.lastSpokenText)

    answers.clear()
    call("speakWait", "hola")
    call("stop")
    // After stop, both the stop call and the pending speakWait caller have been answered with
    // null, and the engine has been stopped.
    assertEquals(listOf(null, null), answers)
    assertTrue(engine.isStopped)
  }

  /**
   * Makes the package manager resolve the recognition service intent, so a recognizer appears to
   * exist; without it, listen answers unavailable.
   */
  private fun installRecognizer() = shadowOf(activity.packageManager).addResolveInfoForIntent(
    Intent(RecognitionService.SERVICE_INTERFACE),
    ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "recognizer"; name = "Service" } },
  )

  /**
   * Checks that the prompt asked only for RECORD_AUDIO. When granted, it first grants the
   * permission in the shadow application so later checks see it, then delivers the result under
   * the same request code.
   */
  private fun answerPrompt(granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission!!
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
    if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
  }

  /**
   * Uses the shadow of the most recently created recognizer, so each listen is driven through the
   * recognizer it made.
   */
  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()!!)

  @Test
  fun listenAsksForTheMicrophoneAndAnswersTheFirstTranscript() {
    installRecognizer()
    // No answer comes until the permission prompt is resolved. After that, the recognizer gets
    // es-CL, and only the first hypothesis of the results is returned.
    call("listen")
    assertEquals(0, answers.size)
    answerPrompt(granted = true)
    assertEquals("es-CL", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    recognizer().triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("estoy feliz", "esto es feliz"))
    })
    assertEquals(listOf<Any?>("estoy feliz"), answers)
  }

  @Test
  fun listenErrorsAndCancel() {
    call("listen")
    // The second listen, made while the first still waits for the prompt, fails at once with busy;
    // the denial then answers the first caller with permission_denied.
    call("listen")
    answerPrompt(granted = false)
    assertEquals(listOf<Any?>("error busy", "error permission_denied"), answers)

    answers.clear()
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    call("listen")
    installRecognizer()
    call("listen")
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    call("listen")
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
    call("listen")
    call("cancelListen")
    call("translate")
    // Traced in order: no recognizer gives unavailable; ERROR_NO_MATCH answers null rather than an
    // error; ERROR_NETWORK gives recognition_error; cancelListen answers both itself and the
    // pending listen with null; an unknown method gives not implemented.
    assertEquals(listOf("error unavailable", null, "error recognition_error", null, null, "not implemented"), answers)
  }

  @Test
  fun closingAnswersPendingCallersAndShutsTheEngineDown() {
    ready()
    call("speakWait", "hola")
    call("listen")
    // Destroying the activity answers the pending speakWait and the listen still waiting on its
    // prompt, each with null, and shuts the engine down.
    controller.pause().stop().destroy()
    assertEquals(listOf(null, null), answers)
    assertTrue(engine.isShutdown)
  }
}
