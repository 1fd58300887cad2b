package cz.alteza.duowidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager

/** Základ provideru widgetu. onEnabled nastaví periodické refreshe; úvodní vykreslení i refresh dělá onUpdate. */
abstract class BaseWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        Widgets.schedulePeriodic(context)
    }

    override fun onDisabled(context: Context) {
        if (!Widgets.anyWidget(context)) {
            WorkManager.getInstance(context).cancelUniqueWork(Widgets.PERIODIC)
        }
    }

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        Widgets.schedulePeriodic(context)
        Widgets.renderAll(context)   // hned zkus poslední známá data
        Widgets.refreshNow(context)  // a v pozadí čerstvá
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == Widgets.ACTION_REFRESH) Widgets.refreshNow(context)
    }
}
