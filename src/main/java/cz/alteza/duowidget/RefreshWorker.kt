/*
 * Runs three separate refreshes in order (the main Api.fetch, Quests.fetch and Streak.fetch, each
 * with a Lang.wrap context), storing each result or error message in the "cfg" preferences, then
 * calls Widgets.renderAll. Each step has its own try/catch, so a failure in one still lets the
 * later ones and the render run. doWork always returns success, so WorkManager never retries it.
 */
package cz.alteza.duowidget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Obnovení dat + překreslení všech widgetů. Chyby se ukládají do preferencí,
    worker vždy skončí úspěchem. */
class RefreshWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val p = applicationContext.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        try {
            val data = Api.fetch(Lang.wrap(applicationContext))
            val err = data.optString("error", "")
            // The fetch time is stored on every outcome, including reported errors.
            val e = p.edit().putLong("fetched", System.currentTimeMillis())
            // An error counts as a failure only when the response has no "me" object; then the old
            // cache is replaced only if the response carries ends_at_ms.
            if (err.isNotEmpty() && !data.has("me")) {
                e.putString("error", err)
                if (data.has("ends_at_ms")) e.putString("cache", data.toString())  // staré cache nemažeme
            } else {
                // A good response also clears any earlier error.
                e.putString("cache", data.toString()).remove("error")
            }
            e.apply()
        } catch (t: Throwable) {
            // A throwable without a message is stored under its class name.
            p.edit().putString("error", t.message ?: t.javaClass.simpleName)
                .putLong("fetched", System.currentTimeMillis()).apply()
        }
        try {
            val quests = Quests.fetch(Lang.wrap(applicationContext))
            p.edit().putString(Quests.KEY_CACHE, quests.toString()).remove(Quests.KEY_ERROR).apply()
        } catch (t: Throwable) {
            p.edit().putString(Quests.KEY_ERROR, t.message ?: t.javaClass.simpleName).apply()
        }
        try {
            val streak = Streak.fetch(Lang.wrap(applicationContext))
            p.edit().putString("streak", streak.toString()).remove("streak_error").apply()
        } catch (t: Throwable) {
            p.edit().putString("streak_error", t.message ?: t.javaClass.simpleName).apply()
        }
        Widgets.renderAll(applicationContext)
        return Result.success()
    }
}
