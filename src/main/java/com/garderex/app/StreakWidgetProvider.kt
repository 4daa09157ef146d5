/*
 * Redraws every streak widget from the payload the app stores in the widget preferences. onUpdate
 * reads the "days" JSON and the "character" name, and uses pickDay to find today's entry. The mood
 * becomes one of three state names, which select a drawable along with the character. It then sets
 * the count text, an accessibility label and a tap action that opens MainActivity. Each update
 * also schedules a broadcast for just after the next midnight that calls onUpdate again, so the
 * widget moves to the new day on its own.
 */
package com.garderex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the streak home-screen widget from the payload the app writes into
 * HomeWidget preferences on Android.
 */
class StreakWidgetProvider : HomeWidgetProvider() {

    /**
     * onUpdate checks mood only for "happy" and "protected"; any other value, including the
     * "waiting" fallback, shows the at-risk state.
     */
    data class Day(val mood: String, val count: Int)

    companion object {
        /**
         * Stored names outside this set are never used to build a drawable name; onUpdate replaces
         * them with "luma".
         */
        val CHARACTERS =
            setOf("luma", "nilo", "brisa", "timo", "amalia")

        /**
         * Uses the device's default time zone and US digits, so the zero-padded string can be
         * compared as plain text in pickDay.
         */
        fun today(): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        /** Parses the `days` JSON payload and selects the entry for the given day. */
        fun pickDay(json: String?, today: String): Day {
            // Malformed JSON, a missing key or a wrong type throws, and the result is
            // Day("waiting", 0) instead of a failed update.
            return try {
                val list = JSONArray(json ?: "[]")
                var result: Day? = null
                for (i in 0 until list.length()) {
                    val obj = list.getJSONObject(i)
                    // Only the first entry with a matching date is used; later duplicates are
                    // ignored.
                    if (obj.getString("date") == today) {
                        result = Day(obj.getString("mood"), obj.getInt("count"))
                        break
                    }
                }
                result ?: Day("waiting", 0)
            } catch (_: Exception) {
                Day("waiting", 0)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        // A missing preference parses as "[]", so the widget shows a count of 0.
        val day = pickDay(widgetData.getString("days", null), today())
        val character = widgetData.getString("character", null)?.takeIf { it in CHARACTERS } ?: "luma"
        // For example, mood "happy" with character "nilo" gives state "activo" and drawable name
        // "widget_nilo_activo".
        val state = when (day.mood) {
            "happy" -> "activo"
            "protected" -> "protegido"
            else -> "en_riesgo"
        }

        for (id in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.streak_widget).apply {
                setImageViewResource(R.id.streak_image, imageFor(context, character, state))
                setTextViewText(R.id.streak_count, day.count.toString())
                setContentDescription(R.id.streak_root, describe(context, day.count))
                setOnClickPendingIntent(
                    R.id.streak_root,
                    HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java),
                )
            }
            appWidgetManager.updateAppWidget(id, views)
        }
        scheduleMidnight(context)
    }

    /** Resolves the matching asset, falling back to Luma if a drawable is missing. */
    private fun imageFor(context: Context, character: String, state: String): Int {
        val resources = context.resources
        // getIdentifier returns 0 when no drawable has that name; if the Luma name is also
        // missing, 0 is returned.
        val id = resources.getIdentifier(
            "widget_${character}_$state", "drawable", context.packageName)
        return if (id != 0) id else resources.getIdentifier(
            "widget_luma_$state", "drawable", context.packageName)
    }

    /** Produces a localized accessibility label for assistive technologies. */
    private fun describe(context: Context, count: Int): String =
        context.resources.getQuantityString(R.plurals.streak_widget_description, count, count)

    /**
     * Schedules an AlarmManager refresh of the widgets shortly after local midnight.
     */
    private fun scheduleMidnight(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val existingIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, StreakWidgetProvider::class.java))
        val intent = Intent(context, StreakWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, existingIds)
        }
        // Request code 0 and the same intent give the same PendingIntent, so each call replaces
        // the alarm and never adds a second one.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // At 23:10, one day is added and the time is then set to 00:00:05, giving five seconds
        // past the coming midnight.
        val nextRun = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 5)
            set(Calendar.MILLISECOND, 0)
        }
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC, nextRun.timeInMillis, pending)
    }
}
