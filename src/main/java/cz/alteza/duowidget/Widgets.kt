/*
 * Draws every home-screen widget of the app from JSON that is cached in the "cfg" shared
 * preferences, and schedules the background work that refreshes that data. WorkManager runs
 * RefreshWorker either periodically or once on demand, and renderAll then rebuilds each widget
 * kind that has instances placed. Each build method fills a RemoteViews layout from the cached
 * streak, quests or leaderboard JSON, applies colours through Look and Scheme, and wires a tap
 * through clickRefresh. Nothing is fetched here: the widgets only read what is already stored, and
 * they show placeholders when that data is missing or cannot be parsed.
 */
package cz.alteza.duowidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.view.View
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Widgets {

    const val ACTION_REFRESH = "cz.alteza.duowidget.REFRESH"
    /**
     * Name of the unique periodic work, so that repeated calls to schedulePeriodic share one chain
     * instead of stacking new ones.
     */
    const val PERIODIC = "duo_periodic"
    private const val ONCE = "duo_once"

    /**
     * Both work requests wait for a connected network, so a refresh queued while offline runs once
     * connectivity returns.
     */
    private val netOk: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Fifteen minutes is the shortest period WorkManager allows. KEEP leaves an already enqueued
     * chain and its timing untouched.
     */
    fun schedulePeriodic(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES)
            .setConstraints(netOk).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * REPLACE cancels a one-time refresh that is still pending, so rapid taps collapse into a
     * single run.
     */
    fun refreshNow(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<RefreshWorker>().setConstraints(netOk).build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            ONCE, ExistingWorkPolicy.REPLACE, req)
    }

    /**
     * Looks up placed widget ids through the application context, for the provider class given by
     * cls. The result is empty when none of that kind are on the home screen.
     */
    private fun ids(ctx: Context, cls: Class<*>): IntArray =
        AppWidgetManager.getInstance(ctx.applicationContext).getAppWidgetIds(ComponentName(ctx, cls))

    /**
     * Stops at the first provider kind that has at least one placed instance.
     */
    fun anyWidget(ctx: Context): Boolean =
        ids(ctx, LeaderboardWidget::class.java).isNotEmpty() ||
        ids(ctx, MiniWidget::class.java).isNotEmpty() ||
        ids(ctx, QuestsWidget::class.java).isNotEmpty() ||
        ids(ctx, StreakWidget::class.java).isNotEmpty() ||
        ids(ctx, StreakMiniWidget::class.java).isNotEmpty()

    fun renderAll(base: Context) {
        val ctx = Lang.wrap(base)
        val mgr = AppWidgetManager.getInstance(base.applicationContext)
        // Each layout is built once per provider kind and pushed to all of its ids. Kinds with no
        // placed instances skip the build entirely.
        ids(ctx, LeaderboardWidget::class.java).takeIf { it.isNotEmpty() }?.let { i -> val v = buildFull(ctx);       for (id in i) mgr.updateAppWidget(id, v) }
        ids(ctx, MiniWidget::class.java).takeIf { it.isNotEmpty() }?.let { i -> val v = buildMini(ctx);       for (id in i) mgr.updateAppWidget(id, v) }
        ids(ctx, StreakWidget::class.java).takeIf { it.isNotEmpty() }?.let { i -> val v = buildStreak(ctx);     for (id in i) mgr.updateAppWidget(id, v) }
        ids(ctx, StreakMiniWidget::class.java).takeIf { it.isNotEmpty() }?.let { i -> val v = buildStreakMini(ctx); for (id in i) mgr.updateAppWidget(id, v) }
        ids(ctx, QuestsWidget::class.java).takeIf { it.isNotEmpty() }?.let { i -> val v = buildQuests(ctx);    for (id in i) mgr.updateAppWidget(id, v) }
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON, so
     * callers treat the two cases alike.
     */
    private fun streakState(ctx: Context): JSONObject? =
        ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("streak", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun streakBg(ctx: Context, v: RemoteViews) {
        Look.duoBackground(ctx, v, R.id.bg, R.id.shine)
    }

    private fun streakCommon(ctx: Context, v: RemoteViews) {
        val s = Scheme.current(ctx)
        v.setInt(R.id.flame, "setColorFilter", s.accent)
        v.setInt(R.id.status, "setBackgroundResource", s.pill)
        Look.text(ctx, v, R.id.streak)
    }

    /**
     * With no state the status is an ellipsis. Otherwise it reads done-for-today or the time left.
     * Example: 125 minutes left gives "⏳ 2h" when compact and "2 h 5 min" (inside w_left) when
     * not. Compact hours are truncated, so 119 minutes shows "1h".
     */
    private fun streakStatus(ctx: Context, s: JSONObject?, compact: Boolean): String {
        if (s == null) return "…"
        return if (Streak.doneToday(s)) {
            if (compact) "✓" else "✓ " + ctx.getString(R.string.s_done_today)
        } else {
            val left = Streak.minutesLeft()
            val t = if (compact) {
                if (left >= 60) "${left / 60}h" else "${left}m"
            } else {
                (if (left >= 60) "${left / 60} h ${left % 60}" else "$left") + " min"
            }
            if (compact) "⏳ $t" else ctx.getString(R.string.w_left, t)
        }
    }

    // ---- Streak mini -----------------------------------------------------

    private fun buildStreakMini(ctx: Context): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_streak_mini)
        val s = streakState(ctx)

        // optInt yields 0 for a missing key, so stored state without a streak value shows 0, and
        // only missing state shows a dash.
        v.setTextViewText(R.id.streak, s?.optInt("streak")?.toString() ?: "–")
        v.setTextViewText(R.id.status, streakStatus(ctx, s, compact = true))

        streakBg(ctx, v); streakCommon(ctx, v)

        // The status is drawn in the accent colour only once today's goal counts as done.
        if (s != null && Streak.doneToday(s)) Look.accent(ctx, v, R.id.status) else Look.text(ctx, v, R.id.status)
        clickRefresh(ctx, v, StreakMiniWidget::class.java, code = 5)
        return v
    }

    // ---- Streak detail (widget_streak) ----------------------------------

    private val dayIds = intArrayOf(R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6)
    private val labelIds = intArrayOf(R.id.l0, R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5, R.id.l6)

    private fun buildStreak(ctx: Context): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_streak)
        val s = streakState(ctx)
        val sch = Scheme.current(ctx)

        val n = s?.optInt("streak") ?: 0
        v.setTextViewText(R.id.streak, if (s == null) "–" else n.toString())
        // The plural form follows n, which is 0 when there is no state.
        v.setTextViewText(R.id.days_word, ctx.resources.getQuantityString(R.plurals.s_days, n))
        v.setTextViewText(R.id.status, streakStatus(ctx, s, compact = false))

        // week row: 7-day grid starting at the locale's first day of week, oldest → newest
        val loc = ctx.resources.configuration.locales[0]
        val cal = Calendar.getInstance(loc)
        // Locales without a country get Monday as the first day of the week.
        if (loc.country.isEmpty()) cal.firstDayOfWeek = Calendar.MONDAY
        val todayIso = Streak.iso(cal.time)
        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
        // If jumping to the first weekday landed after today (by the order of the Streak.iso
        // strings), step back seven days so the grid always contains today.
        if (Streak.iso(cal.time) > todayIso) cal.add(Calendar.DAY_OF_YEAR, -7)
        val fmt = SimpleDateFormat("EEEEEE", loc)
        val active = s?.let { Streak.activeDays(it) } ?: emptySet()
        for (i in 0 until 7) {
            val day = Streak.iso(cal.time)
            v.setTextViewText(labelIds[i], fmt.format(cal.time).replaceFirstChar { it.uppercase(loc) })
            // Order matters here: future days win first, then recorded activity, so a today that
            // is already active shows the check mark rather than the today style.
            val (bg, txt) = when {
                day > todayIso       -> R.drawable.day_future to ""
                day in active        -> sch.dayDone   to "✓"
                day == todayIso      -> sch.dayToday  to ""
                else                 -> R.drawable.day_missed to ""
            }
            v.setInt(dayIds[i], "setBackgroundResource", bg)
            v.setTextViewText(dayIds[i], txt)
            Look.textColor(ctx, v, dayIds[i], light = Look.BG_LIGHT, dark = Look.BG_DARK)
            Look.subText(ctx, v, labelIds[i])
            // Advances the calendar one day per cell, so the seven cells cover consecutive dates.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // daily XP progress
        val goal = s?.optInt("goal") ?: 0
        val xp = if (s != null) Streak.xpToday(s) else 0
        if (goal > 0) {
            v.setTextViewText(R.id.xp, ctx.getString(R.string.s_xp_today, xp, goal))
            // Progress is capped at 100 percent. Example: xp 5 and goal 20 give 25, while xp 30
            // gives 100. The Long multiply keeps large values from overflowing.
            v.setProgressBar(R.id.xp_bar, 100, (minOf(xp, goal) * 100L / goal).toInt(), false)
        } else {
            // Without a positive goal only the raw XP is shown, with an empty bar, which avoids
            // dividing by zero.
            v.setTextViewText(R.id.xp, "$xp XP")
            v.setProgressBar(R.id.xp_bar, 100, 0, false)
        }

        streakBg(ctx, v); streakCommon(ctx, v)
        Look.text(ctx, v, R.id.status, R.id.xp); Look.subText(ctx, v, R.id.days_word)
        Look.bar(ctx, v, R.id.xp_bar)
        clickRefresh(ctx, v, StreakWidget::class.java, code = 4)
        return v
    }

    // ---- Quests widget ---------------------------------------------------

    private val questIds = listOf(
        intArrayOf(R.id.q1, R.id.q1_label, R.id.q1_val, R.id.q1_bar),
        intArrayOf(R.id.q2, R.id.q2_label, R.id.q2_val, R.id.q2_bar),
        intArrayOf(R.id.q3, R.id.q3_label, R.id.q3_val, R.id.q3_bar),
    )

    private fun buildQuests(ctx: Context): RemoteViews {
        // Local row model. Rows count as done once the value reaches the target or when the goal
        // id appears in the server's completed list.
        data class Row(val title: String, val metric: String, val value: Int, val target: Int, val done: Boolean)

        val v = RemoteViews(ctx.packageName, R.layout.widget_quests)
        val p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)

        val data = p.getString("quests", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val err = p.getString("quests_error", null)

        // midnight (local) countdown
        val next = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Whole minutes until midnight, rounded down. Example: 125 minutes is shown as "2 h 5
        // min".
        val left = (next - System.currentTimeMillis()) / 60000
        v.setTextViewText(R.id.remaining,
            (if (left >= 60) "${left / 60} h ${left % 60}" else "$left") + " min")
        // The error title appears only when no quest data parsed and an error text is stored.
        v.setTextViewText(R.id.title, ctx.getString(if (data == null && err != null) R.string.q_title_err else R.string.q_title))

        val progress = data?.optJSONObject("progress") ?: JSONObject()
        val completed = data?.optJSONArray("completed")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        // Difficulty falls back to 4 when no data is stored or the key is absent, and feeds
        // Quests.target for quests without their own target.
        val diff = data?.optInt("difficulty", 4) ?: 4
        val schema = Quests.schemaCached(ctx) ?: JSONObject()
        // A null assignment list becomes an empty list, which leads to the stats placeholder
        // below.
        val realQuests = Quests.assignedToday(ctx)?.map { aq ->
            val def = if (aq.goal.isNotEmpty()) schema.optJSONObject(aq.goal) else null
            val metric = def?.optString("metric") ?: ""
            // The assigned target is used when it is positive; otherwise it is derived from the
            // schema definition and the difficulty.
            val target = if (aq.target > 0) aq.target else Quests.target(def, diff)
            // prefer the stored progress (seconds shown as minutes), never below the assigned value
            val value = maxOf(
                if (aq.goal.isNotEmpty() && progress.has(aq.goal))
                    progress.optInt(aq.goal, 0).let { if (metric == "SECONDS_SPENT_LEARNING") it / 60 else it }
                else aq.value, aq.value)
            // An empty title is replaced by a label built from the metric and the target.
            Row(aq.title.ifEmpty { Quests.labelFor(ctx, metric, target) }, "", value, target,
                value >= target || aq.goal in completed)
        } ?: emptyList<Row>()
        val unfinished = realQuests.filter { !it.done }
        // All-done requires at least three assigned quests, none of them unfinished, so a short
        // list never shows the all-done caption.
        val allDone = realQuests.isNotEmpty() && unfinished.isEmpty() && realQuests.size >= 3
        val placeholder: String? = when {
            // Without parsed quest data no caption is shown, so the title carries the error state
            // instead.
            data == null -> null
            allDone -> ctx.getString(R.string.q_all_done)
            realQuests.isEmpty() -> {
                // no quests assigned, but progress+chests still readable → show useful stats
                val st = p.getString("streak", null)?.let { s -> runCatching { JSONObject(s) }.getOrNull() }
                val xp = if (st != null) Streak.xpToday(st) else 0
                val goal = st?.optInt("goal") ?: 0
                // Stored in seconds and shown in whole minutes.
                val mins = progress.optInt("time_spent_core_daily_quest", 0) / 60
                val lessons = progress.optInt("lessons_core_daily_quest", 0)
                // -1 marks an absent chest count, and that line is then left out.
                val chests = data.optInt("chests", -1)
                buildString {
                    append(ctx.getString(R.string.q_open_app)).append('\n')
                    append(ctx.getString(R.string.q_metrics, xp, goal, mins, lessons))
                    if (chests >= 0) append('\n').append(ctx.getString(R.string.q_chests, chests))
                }
            }
            else -> null // quests still pending → show them, no caption
        }
        v.setViewVisibility(R.id.all_done, if (placeholder != null) View.VISIBLE else View.GONE)
        v.setTextViewText(R.id.all_done, placeholder ?: "")

        // Only unfinished quests fill the three slots, in order. Slots without a quest are hidden,
        // and any unfinished quests beyond the third are not shown.
        questIds.forEachIndexed { idx, ids ->
            val row = unfinished.getOrNull(idx)
            if (row == null) {
                v.setViewVisibility(ids[0], View.GONE)
            } else {
                v.setViewVisibility(ids[0], View.VISIBLE)
                v.setTextViewText(ids[1], row.title)
                v.setTextViewText(ids[2], "${minOf(row.value, row.target)} / ${row.target}")
                // maxOf guards against a zero target, and the value is capped so the bar never
                // passes 100.
                v.setProgressBar(ids[3], 100, (minOf(row.value, row.target) * 100L / maxOf(row.target, 1)).toInt(), false)
            }
        }

        // Styles all three slots, including hidden ones, so a slot that reappears later already
        // has the right colours.
        for (ids in questIds) { Look.text(ctx, v, ids[1], ids[2]); Look.bar(ctx, v, ids[3]) }
        Look.text(ctx, v, R.id.title)
        Look.subText(ctx, v, R.id.remaining)
        Look.accent(ctx, v, R.id.all_done)
        Look.duoBackground(ctx, v, R.id.bg, R.id.shine)
        clickRefresh(ctx, v, QuestsWidget::class.java, code = 3)
        return v
    }

    // ---- leaderboard shared state ----------------------------------------

    private class State(val endsAt: Long, val above: JSONObject?, val me: JSONObject?, val below: JSONObject?, val status: String)

    /**
     * Collects everything the leaderboard widgets need from one read of the preferences: the
     * cached JSON, the fetch time, the error text and the token.
     */
    private fun state(ctx: Context): State {
        val p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        val cache = p.getString("cache", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val at = p.getLong("fetched", 0)
        val err = p.getString("error", null)
        val hhmm = if (at > 0) DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at)) else ""
        val status = when {
            // A missing token takes priority over errors and timestamps. An error shows a warning
            // before the last fetch time.
            p.getString("token", "").isNullOrBlank() -> ctx.getString(R.string.w_set_token)
            err != null -> "⚠ $hhmm"
            at > 0 -> hhmm
            else -> "…"
        }
        /**
         * A missing cache or ends_at_ms gives 0, which remaining() shows as unknown.
         */
        return State(cache?.optLong("ends_at_ms", 0) ?: 0,
            cache?.optJSONObject("above"), cache?.optJSONObject("me"), cache?.optJSONObject("below"), status)
    }

    /**
     * Each widget kind passes its own request code, so their PendingIntents stay distinct and do
     * not overwrite one another.
     */
    private fun clickRefresh(ctx: Context, v: RemoteViews, cls: Class<*>, code: Int) {
        // "tap to open Duolingo" — only when enabled AND the app can be launched, otherwise tap refreshes
        val openOnTap = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean(KEY_TAP_OPEN, true)
        // getLaunchIntentForPackage returns null when that package has no launchable activity, so
        // the tap falls back to a refresh broadcast.
        val appIntent = if (openOnTap) ctx.packageManager.getLaunchIntentForPackage(DuoStrings.PKG) else null
        val pi = if (appIntent != null) {
            PendingIntent.getActivity(ctx, code, appIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            // The broadcast targets the provider class of the widget with ACTION_REFRESH.
            PendingIntent.getBroadcast(ctx, code,
                Intent(ctx, cls).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        v.setOnClickPendingIntent(R.id.root, pi)
    }

    const val KEY_TAP_OPEN = "tap_open"

    // ---- full widget -------------------------------------------------------

    private fun buildFull(ctx: Context): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget)
        val s = state(ctx)
        val sch = Scheme.current(ctx)
        v.setTextViewText(R.id.remaining, remaining(ctx, s.endsAt, compact = false))
        v.setTextViewText(R.id.status, s.status)

        row(v, s.above, R.id.row_above, R.id.rank_above, R.id.name_above, R.id.xp_above)
        row(v, s.me, R.id.row_me, R.id.rank_me, R.id.name_me, R.id.xp_me)
        row(v, s.below, R.id.row_below, R.id.rank_below, R.id.name_below, R.id.xp_below)
        // The user's own row gets the scheme's highlight background.
        v.setInt(R.id.row_me, "setBackgroundResource", sch.rowBg)

        Look.text(ctx, v, R.id.remaining, R.id.rank_above, R.id.name_above, R.id.xp_above, R.id.name_me, R.id.rank_below, R.id.name_below, R.id.xp_below)
        Look.accent(ctx, v, R.id.rank_me, R.id.xp_me); Look.subText(ctx, v, R.id.status)
        Look.duoBackground(ctx, v, R.id.bg, R.id.shine)
        clickRefresh(ctx, v, LeaderboardWidget::class.java, code = 1)
        return v
    }

    private fun row(v: RemoteViews, o: JSONObject?, row: Int, rank: Int, name: Int, xp: Int) {
        // A missing neighbour, for example when the user is ranked first, removes that row from
        // the layout.
        if (o == null) { v.setViewVisibility(row, View.GONE); return }
        v.setViewVisibility(row, View.VISIBLE)
        v.setTextViewText(rank, "${o.optInt("rank")}.")
        v.setTextViewText(name, o.optString("name", "?"))
        v.setTextViewText(xp, "${o.optInt("xp")} XP")
    }

    // ---- mini widget -------------------------------------------------------

    private fun buildMini(ctx: Context): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_mini)
        val s = state(ctx)
        v.setTextViewText(R.id.remaining, remaining(ctx, s.endsAt, compact = true))
        v.setTextViewText(R.id.rank, s.me?.let { "${it.optInt("rank")}." } ?: "–")
        // Without the user's own entry, the XP slot shows the status text, such as the token
        // prompt.
        v.setTextViewText(R.id.xp_me, s.me?.let { "${it.optInt("xp")} XP" } ?: s.status)
        mini(v, s.above, R.id.xp_above, "▲")
        mini(v, s.below, R.id.xp_below, "▼")

        Look.accent(ctx, v, R.id.rank, R.id.xp_me)
        Look.text(ctx, v, R.id.remaining)
        Look.subText(ctx, v, R.id.xp_above, R.id.xp_below)
        Look.duoBackground(ctx, v, R.id.bg, R.id.shine)
        clickRefresh(ctx, v, MiniWidget::class.java, code = 2)
        return v
    }

    private fun mini(v: RemoteViews, o: JSONObject?, id: Int, arrow: String) {
        // INVISIBLE keeps the slot's space, so the remaining layout does not shift when a
        // neighbour is missing.
        if (o == null) { v.setViewVisibility(id, View.INVISIBLE); return }
        v.setViewVisibility(id, View.VISIBLE)
        v.setTextViewText(id, "$arrow ${o.optInt("xp")}")
    }

    // Countdown to endsAt: days/hours/minutes wrapped in w_left, or a tighter unspaced form when compact.
    private fun remaining(ctx: Context, endsAt: Long, compact: Boolean): String {
        if (endsAt <= 0) return if (compact) "?" else ctx.getString(R.string.w_unknown)
        // A non-positive endsAt means unknown. A past one gives the ended text.
        val ms = endsAt - System.currentTimeMillis()
        if (ms <= 0) return ctx.getString(if (compact) R.string.w_ended_short else R.string.w_ended)
        val totalMin = ms / 60000
        // Splits the remaining minutes into days, hours and minutes. Example: 1625 minutes gives
        // d=1, h=3, m=5, which is "1d 3h 5m" when compact or "1 d 3 h 5 min" (with the unit_d text
        // for days) inside w_left. Hours appear whenever days do, even at 0.
        val d = totalMin / 1440
        val h = (totalMin / 60) % 24
        val m = totalMin % 60
        val dUnit = ctx.getString(R.string.unit_d)
        val gap = if (compact) "" else " "
        val sb = StringBuilder()
        if (d > 0) sb.append("$d$gap$dUnit ")
        if (d > 0 || h > 0) sb.append("$h${gap}h ")
        sb.append("$m$gap" + if (compact) "m" else "min")
        val t = sb.toString()
        return if (compact) t else ctx.getString(R.string.w_left, t)
    }
}
