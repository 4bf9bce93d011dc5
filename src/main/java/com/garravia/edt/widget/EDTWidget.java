/*
 * Widget provider that keeps each placed widget refreshed through UpdateService. onUpdate handles
 * each nonzero id. It schedules a repeating alarm whose period is the widget's frequency setting
 * in minutes, or starts the service once when that setting is zero or less. onDeleted cancels the
 * alarm for ids that had one, then removes each id from Settings.
 */
package com.garravia.edt.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garravia.edt.Settings;
import com.garravia.edt.util.Log;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class EDTWidget extends AppWidgetProvider {
    private static final String TAG = EDTWidget.class.getSimpleName();
    /**
     * Holds only the most recent PendingIntent built by either callback.
     */
    private PendingIntent service = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.log(TAG, TAG);
        // Start of the current hour, which is already past, so the alarm's first run comes right
        // away. Later runs follow every frequency minutes from that hour.
        Calendar firstRun = Calendar.getInstance();
        firstRun.set(Calendar.MINUTE, 0);
        firstRun.set(Calendar.SECOND, 0);
        firstRun.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int id = appWidgetIds[i];

            if (id != 0) {
                Log.log(TAG, "Update Widget ID " + id);

                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // The id in the data URI keeps each widget's PendingIntent distinct. Every request
                // code is 0, and extras are ignored when pending intents are matched.
                intent.setData(Uri.withAppendedPath(Uri.parse("EDT://widget/id/"), String.valueOf(id)));
                int frequency = Settings.getWidgetFrequency(id);

                if (frequency > 0) {
                    service = PendingIntent.getService(context,
                            0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Interval in milliseconds: a frequency of 30 gives 1,800,000.
                    alarmManager.setRepeating(AlarmManager.RTC, firstRun.getTime().getTime(), 1000 * 60 * frequency, service);
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int i = 0; i < appWidgetIds.length; i++) {
            int idToDelete = appWidgetIds[i];
            int frequency = Settings.getWidgetFrequency(idToDelete);
            if (frequency > 0) {
                // Built with the same component and data as in onUpdate, so cancel matches the
                // scheduled PendingIntent.
                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idToDelete);
                intent.setData(Uri.withAppendedPath(Uri.parse("EDT://widget/id/"), String.valueOf(idToDelete)));
                service = PendingIntent.getService(context,
                        0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(service);
            }
            // Runs after the frequency has been read. It runs for every deleted id, whether or not
            // an alarm was set.
            Settings.removeWidget(idToDelete);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
