/*
 * Checks the streak widget by writing HomeWidgetPreferences and then creating a widget, which runs
 * the provider's update. It inspects the resulting view's count, image resource, description,
 * click target and midnight alarm. The today() helper always puts an old day with count 99 before
 * today's entry, so a passing count shows the lookup is by date rather than by position.
 */
package com.garderex.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreakWidgetProviderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

  /**
   * commit() makes the data visible before the next widget is created. A null character removes
   * the key, which exercises the provider's default character.
   */
  private fun write(days: String, character: String? = null) =
    context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
      .putString("days", days).putString("character", character).commit()

  private fun today(mood: String, count: Int) = JSONArray()
    .put(JSONObject().put("date", "2000-01-01").put("mood", "happy").put("count", 99))
    .put(JSONObject().put("date", StreakWidgetProvider.today()).put("mood", mood).put("count", count))
    .toString()

  private fun View.count() = findViewById<TextView>(R.id.streak_count)!!.text.toString()

  private fun View.image() = context.resources.getResourceEntryName(
    shadowOf(findViewById<ImageView>(R.id.streak_image)!!.drawable).createdFromResId)

  /**
   * Each call creates a new widget, so the update reads whatever write() stored last.
   */
  private fun place(): View = widgets.getViewFor(widgets.createWidget(StreakWidgetProvider::class.java, R.layout.streak_widget))

  @Test
  fun showsTodaysStreakAndOpensTheApp() {
    write(today("happy", 3), "nilo")
    val view = place()
    assertEquals("3", view.count())
    assertEquals("widget_nilo_activo", view.image())
    assertEquals("Racha de 3 días", view.contentDescription)
    view.performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
  }

  @Test
  fun moodAndCharacterChooseTheImage() {
    // Mood selects the suffix: protected gives protegido, sad gives en_riesgo and happy gives
    // activo. An unknown character falls back to luma.
    for ((mood, character, image) in listOf(
      Triple("protected", "brisa", "widget_brisa_protegido"),
      Triple("sad", "amalia", "widget_amalia_en_riesgo"),
      Triple("happy", "desconocido", "widget_luma_activo"),
    )) {
      write(today(mood, 1), character)
      assertEquals(image, place().image())
    }
  }

  @Test
  fun missingTodayOrBadPayloadShowsZero() {
    // Both a list with no entry for today and text that is not JSON give a count of 0 and the
    // at-risk image.
    for (days in listOf("""[{"date":"2000-01-01","mood":"happy","count":5}]""", "no es json")) {
      write(days, "timo")
      val view = place()
      assertEquals("0", view.count())
      assertEquals("widget_timo_en_riesgo", view.image())
    }
  }

  @Test
  fun describesOneDayInSingular() {
    write(today("happy", 1))
    assertEquals("Racha de 1 día", place().contentDescription)
  }

  @Test
  fun midnightAlarmUpdatesTheWidgetAgain() {
    write(today("happy", 2))
    val id = widgets.createWidget(StreakWidgetProvider::class.java, R.layout.streak_widget)
    val alarm = alarms.peekNextScheduledAlarm()!!
    val next = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR))
    // The alarm is expected at 00:00:05.000 on the next day.
    assertEquals(listOf(0, 0, 5, 0), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map(next::get))
    assertEquals(AlarmManager.RTC, alarm.type)

    write(today("happy", 3))
    alarms.fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("3", widgets.getViewFor(id).count())
    // Firing the alarm reschedules, yet only one alarm remains, so the new alarm replaces the old
    // one rather than adding another.
    assertEquals(1, alarms.scheduledAlarms.size)
  }
}
