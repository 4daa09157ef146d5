/*
 * Connects the Flutter side to Android text-to-speech and speech recognition through the single
 * "com.garderex.app/speech" method channel. Calls from Dart arrive in the channel handler and are
 * routed to speak, speakWait, listen and their stop or cancel paths. Events flow back to Dart as
 * "range" and "done" calls driven by the utterance listener. At most one speakWait and one listen
 * result are held at a time, in pendingPlayback and pendingRecognition. Each is cleared before it
 * is answered, so it is answered at most once.
 */
package com.garderex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity : FlutterActivity() {
  private var speech: TextToSpeech? = null
  private var channel: MethodChannel? = null
  private var recognizer: SpeechRecognizer? = null
  /**
   * Result of the current listen call, kept while a permission request or recognition is in
   * progress; while it is non-null, further listen calls get "busy".
   */
  private var pendingRecognition: MethodChannel.Result? = null
  private var pendingPlayback: MethodChannel.Result? = null
  /**
   * Only the latest speak request made before the engine is ready is kept; each new one overwrites
   * the previous text, volume and id.
   */
  private var pendingText: String? = null
  private var pendingVolume = 1f
  private var pendingId: Int? = null
  private val microphoneRequestCode = 4201
  /**
   * Set only by the init callback, so it stays false if the engine fails to initialise.
   */
  private var ready = false

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // The engine initialises asynchronously, so the lambda runs after configureFlutterEngine has
    // returned.
    speech = TextToSpeech(this) { status ->
      ready = status == TextToSpeech.SUCCESS
      if (ready) {
        speech?.setLanguage(Locale("es", "CL"))
        // Only offline Spanish voices are considered; Chilean ones sort first, then higher
        // quality. A Chilean voice therefore wins over a higher-quality Spanish voice from Spain.
        val voice = speech?.voices
          ?.filter { it.locale.language == "es" && !it.isNetworkConnectionRequired }
          ?.sortedWith(compareByDescending<Voice> { it.locale.country == "CL" }.thenByDescending { it.quality })
          ?.firstOrNull()
        if (voice != null) speech?.setVoice(voice)
        speech?.setSpeechRate(0.90f)
        speech?.setPitch(1.12f)
        // Replays the single request that was queued before init finished.
        pendingText?.let { speak(it, pendingVolume, pendingId) }
        pendingText = null
      }
    }.also {
      it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        override fun onDone(utteranceId: String?) {
          // Progress callbacks are not on the main thread, and a channel result or invoke must
          // happen there.
          if (utteranceId == "garderex-wait") runOnUiThread { finishPlayback() }
          readingId(utteranceId)?.let { sendSpeechDone(it) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
          if (utteranceId == "garderex-wait") runOnUiThread { finishPlayback() }
          readingId(utteranceId)?.let { sendSpeechDone(it) }
        }

        // Only speak's own utterances report "done" here; a stopped speakWait is answered by
        // whichever call stopped it.
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
          readingId(utteranceId)?.let { sendSpeechDone(it) }
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
          val id = readingId(utteranceId) ?: return
          runOnUiThread {
            channel?.invokeMethod(
              "range",
              mutableMapOf("start" to start, "end" to end).apply { if (id >= 0) put("id", id) },
            )
          }
        }
      })
    }

    channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.garderex.app/speech").apply {
      setMethodCallHandler { call, result ->
        when (call.method) {
          "speak" -> {
            val options = call.arguments as? Map<*, *>
            // Arguments may be a bare string or a map. Sending "hola" gives text "hola", volume 1
            // and no id, while {"text":"hola","id":3} also tags the utterance with 3.
            val text = call.arguments as? String ?: options?.get("text") as? String ?: ""
            val volume = (options?.get("volume") as? Number)?.toFloat() ?: 1f
            val id = (options?.get("id") as? Number)?.toInt()
            speak(text, volume, id)
            result.success(null)
          }
          "speakWait" -> speakWait(call.arguments as? String ?: "", result)
          "stop" -> { pendingText = null; speech?.stop(); finishPlayback(); result.success(null) }
          "listen" -> listen(result)
          "cancelListen" -> { cancelListen(); result.success(null) }
          else -> result.notImplemented()
        }
      }
    }
  }

  private fun speak(
    text: String,
    volume: Float = 1f,
    id: Int? = null,
  ) {
    if (ready) {
      // The volume is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
      val parameters = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.coerceIn(0f, 1f)) }
      // The id travels inside the utterance id, so 7 becomes "garderex:7" and readingId() turns it
      // back into 7.
      val utteranceId = id?.let { "garderex:$it" } ?: "garderex"
      // QUEUE_FLUSH also cuts off a speakWait utterance, which then gets only onStop, so its caller
      // is answered first instead of being left pending.
      finishPlayback()
      speech?.speak(text, TextToSpeech.QUEUE_FLUSH, parameters, utteranceId)
    } else {
      pendingText = text
      pendingVolume = volume
      pendingId = id
    }
  }

  // -1 marks an utterance spoken without an id.
  private fun readingId(utteranceId: String?): Int? = when {
    utteranceId == "garderex" -> -1
    utteranceId?.startsWith("garderex:") == true -> utteranceId.substringAfter(':').toIntOrNull()
    else -> null
  }

  private fun sendSpeechDone(id: Int) {
    runOnUiThread { channel?.invokeMethod("done", if (id >= 0) mapOf("id" to id) else null) }
  }

  private fun speakWait(text: String, result: MethodChannel.Result) {
    // When the engine is not ready, nothing is queued; the call fails at once instead.
    if (!ready || speech == null) {
      result.error("voice_unavailable", "No hay voz instalada.", null)
      return
    }
    // Any earlier waiting caller is answered before its utterance is flushed.
    finishPlayback()
    pendingPlayback = result
    // If the engine rejects the request, no progress callback will come, so the caller is answered
    // now.
    if (speech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "garderex-wait") != TextToSpeech.SUCCESS) {
      finishPlayback()
    }
  }

  private fun finishPlayback() {
    // The field is cleared before success is called, so a second finishPlayback finds nothing to
    // answer.
    val playback = pendingPlayback
    pendingPlayback = null
    playback?.success(null)
  }

  private fun listen(result: MethodChannel.Result) {
    if (pendingRecognition != null) {
      result.error("busy", "El micrófono ya está escuchando.", null)
      return
    }
    // The result is stored before the permission check so that onRequestPermissionsResult can
    // continue or fail this same request.
    pendingRecognition = result

    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), microphoneRequestCode)
      return
    }
    startRecognition()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Ignores other request codes, and any answer that arrives after the listen was already
    // finished or cancelled.
    if (requestCode != microphoneRequestCode || pendingRecognition == null) return
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
      startRecognition()
    } else {
      finishRecognition(error = "permission_denied")
    }
  }

  private fun startRecognition() {
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      finishRecognition(error = "unavailable")
      return
    }

    val nextRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
    nextRecognizer.setRecognitionListener(object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) = Unit
      override fun onBeginningOfSpeech() = Unit
      override fun onRmsChanged(rmsdB: Float) = Unit
      override fun onBufferReceived(buffer: ByteArray?) = Unit
      override fun onEndOfSpeech() = Unit
      override fun onPartialResults(partialResults: Bundle?) = Unit
      override fun onEvent(eventType: Int, params: Bundle?) = Unit

      override fun onError(error: Int) {
        when (error) {
          // Silence and no-match count as a normal result; Dart receives null rather than an
          // error.
          SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            finishRecognition(results = null)
          else -> finishRecognition(error = "recognition_error")
        }
      }

      override fun onResults(results: Bundle?) {
        val transcript = results
          ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()
        finishRecognition(results = transcript)
      }
    })

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CL")
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      // Durations are in milliseconds: input must last at least 0.5 s, and 1.2 s or 1.8 s of
      // silence may end it.
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 500L)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1_200L)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_800L)
    }
    nextRecognizer.startListening(intent)
    // Assigned only after listening starts; finishRecognition destroys whatever is stored here.
    recognizer = nextRecognizer
  }

  private fun finishRecognition(
    results: String? = null,
    error: String? = null,
  ) {
    // A new recognizer is created for each listen, so the old one is destroyed on every outcome.
    recognizer?.destroy()
    recognizer = null
    val callback = pendingRecognition
    pendingRecognition = null
    if (error == null) {
      callback?.success(results)
    } else {
      callback?.error(error, "No pude reconocer la voz.", null)
    }
  }

  private fun cancelListen() {
    // Stops recognition first; finishRecognition then answers the pending listen with success and
    // a null transcript.
    recognizer?.cancel()
    finishRecognition()
  }

  override fun onDestroy() {
    // Outstanding Dart calls are answered before the engine is shut down.
    cancelListen()
    finishPlayback()
    speech?.stop()
    speech?.shutdown()
    super.onDestroy()
  }
}
