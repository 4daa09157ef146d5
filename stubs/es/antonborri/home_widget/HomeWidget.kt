// Stand-in for the home_widget plugin, which no registry here serves: the provider hands on the
// data the app writes, kept in the HomeWidgetPreferences SharedPreferences, and the launch intent
// opens an activity of the app.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
    onUpdate(context, appWidgetManager, appWidgetIds,
      context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE))

  abstract fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
    widgetData: SharedPreferences,
  )
}

object HomeWidgetLaunchIntent {
  fun <T : Activity> getActivity(context: Context, activityClass: Class<T>): PendingIntent =
    PendingIntent.getActivity(context, 0, Intent(context, activityClass),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
