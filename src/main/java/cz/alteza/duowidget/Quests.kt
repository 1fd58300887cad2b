/*
 * Builds a snapshot of the user's daily quests from the goals API: the goal ids marked completed,
 * the raw progress object, the difficulty level and a count of opened quest chests. As a side step
 * it keeps a once-a-day copy of the daily-quest catalog in the "cfg" preferences, which
 * schemaCached reads back without checking its day. target picks a goal count for one catalog
 * entry by difficulty tier, and the label and progress helpers turn a quest's metric, value and
 * target into display text, showing the seconds metric as whole minutes. assignedToday returns a
 * stored quest list only when its date is today's local date.
 */
package cz.alteza.duowidget

import android.content.Context
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Denní úkoly.
    Cíl se zadává v tierech podle obtížnosti (progress.difficulty). */
object Quests {
    private const val GOALS = "https://goals-api.duolingo.com"
    const val KEY_ASSIGNED = "assigned"
    const val KEY_CACHE = "quests"
    const val KEY_ERROR = "quests_error"
    private const val KEY_SCHEMA = "schema"
    private const val KEY_SCHEMA_DAY = "schema_day"

    /** Čerstvý snímek: daily-quests (status), progress (hodnoty + obtížnost), rewardBundles (truhly). */
    fun fetch(ctx: Context): JSONObject {
        val tok = Api.tokenOf(ctx)
        val uid = Api.userIdOf(ctx)
        // The zone id is URL-encoded because ids such as "Europe/Prague" contain a slash; both
        // goal requests share it so "today" means the device's day.
        val tz = URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")
        val dq = Api.getJson(ctx, "$GOALS/users/$uid/daily-quests?timezone=$tz", tok)
        val pr = Api.getJson(ctx, "$GOALS/users/$uid/progress?timezone=$tz&ui_language=cs", tok)
        // A missing difficulty falls back to 4.
        val diff = pr.optInt("difficulty", 4)
        // Called only to refresh the cached catalog; its return value is not used here.
        schema(ctx, tok)

        val completed = JSONArray()
        val quests = dq.optJSONArray("quests") ?: JSONArray()
        for (i in 0 until quests.length()) {
            val q = quests.optJSONObject(i) ?: continue
            // A completed quest without a goalId adds an empty string.
            if (q.optBoolean("completed", false)) completed.put(q.optString("goalId"))
        }

        // Stays -1 when the rewardBundles request or its parsing throws, so callers can tell
        // "unknown" from zero; the empty catch keeps chest errors from failing the whole fetch.
        var chests = -1
        try {
            val me = Api.getJson(ctx, "https://www.duolingo.com/2017-06-30/users/$uid?fields=rewardBundles", tok)
            val bundles = me.optJSONArray("rewardBundles") ?: JSONArray()
            val types = setOf("DAILY_QUEST_FIRST", "DAILY_QUEST_SECOND", "DAILY_QUEST_THIRD")
            var open = 0
            for (i in 0 until bundles.length()) {
                val b = bundles.optJSONObject(i) ?: continue
                if (b.optString("rewardBundleType") !in types) continue
                val rewards = b.optJSONArray("rewards") ?: continue
                // A bundle counts as opened when any of its rewards is consumed, e.g. FIRST with
                // one consumed reward and SECOND with none gives 1.
                if ((0 until rewards.length()).any { rewards.optJSONObject(it)?.optBoolean("consumed") == true }) open++
            }
            chests = open
        } catch (e: Throwable) {}

        return JSONObject()
            .put("completed", completed)
            .put("progress", pr.optJSONObject("goals")?.optJSONObject("progress") ?: JSONObject())
            .put("difficulty", diff)
            .put("chests", chests)
    }

    /** Katalog DAILY_QUESTS (metrika + cíl pro každou obtížnost), jednou za den. */
    private fun schema(ctx: Context, jwt: String): JSONObject {
        // The day stamp uses the default time zone with Locale.US so the date always has ASCII
        // digits.
        val p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (p.getString(KEY_SCHEMA_DAY, "") == today) {
            // The return inside the inline runCatching leaves schema with the cached copy; if the
            // stored JSON fails to parse, the error is swallowed and the catalog is fetched again.
            p.getString(KEY_SCHEMA, null)?.let { runCatching { return JSONObject(it) } }
        }
        val goals = Api.getJson(ctx, "$GOALS/schema?ui_language=cs", jwt)
            .optJSONArray("goals") ?: JSONArray()
        val out = JSONObject()
        for (i in 0 until goals.length()) {
            val g = goals.optJSONObject(i) ?: continue
            // Entries are keyed by goalId, so a repeated goalId overwrites the earlier one.
            if (g.optString("category") != "DAILY_QUESTS") continue
            val tiers = JSONArray()
            val dt = g.optJSONArray("difficultyTiers")
            // Each difficulty tier contributes only its first value; tiers with empty arrays are
            // skipped, which shifts later values down one index.
            if (dt != null) for (j in 0 until dt.length()) {
                dt.optJSONObject(j)?.optJSONArray("tiers")
                    ?.takeIf { it.length() > 0 }?.let { tiers.put(it.optInt(0)) }
            }
            out.put(g.optString("goalId"), JSONObject()
                .put("metric", g.optString("metric"))
                .put("threshold", g.optInt("threshold", 1))
                .put("tiers", tiers))
        }
        // The catalog and its day stamp go into the same edit, so they are written together.
        p.edit().putString(KEY_SCHEMA, out.toString()).putString(KEY_SCHEMA_DAY, today).apply()
        return out
    }

    /** Cíl pro danou obtížnost, jinak nejbližší dostupný. */
    fun target(def: JSONObject?, diff: Int): Int {
        // Difficulty is 1-based and clamped into the tiers range: with tiers [3,5,8], diff 4 gives
        // index 3 clamped to 2, so 8, and diff 0 gives index 0, so 3. Without tiers the threshold
        // is used, and a null def gives 1; any result below 1 is raised to 1.
        val tiers = def?.optJSONArray("tiers")
        val t = if (tiers != null && tiers.length() > 0)
            tiers.optInt((diff - 1).coerceIn(0, tiers.length() - 1), 1)
        else def?.optInt("threshold", 1) ?: 1
        return t.coerceAtLeast(1)
    }

    // Metrika, kde se čas počítá v sekundách.
    private fun minutes(metric: String) = metric == "SECONDS_SPENT_LEARNING"

    fun progressText(q: JSONObject): String {
        val m = q.optString("metric")
        var v = q.optInt("value"); var t = q.optInt("target")
        // Integer division truncates, so 590 seconds shows as 9 minutes.
        if (minutes(m)) { v /= 60; t /= 60 }
        // The value is capped at the target, so 12 of 10 shows "10 / 10".
        return "${v.coerceAtMost(t)} / $t"
    }

    fun label(ctx: Context, q: JSONObject): String = labelFor(ctx, q.optString("metric"), q.optInt("target"))

    fun labelFor(ctx: Context, m: String, target: Int): String {
        // For the seconds metric the count is whole minutes, matching progressText.
        val n = if (minutes(m)) target / 60 else target
        // A non-null text from DuoStrings takes precedence over the built-in table below.
        DuoStrings.label(ctx, m, n)?.let { return it }
        return when (m) {
            "LESSONS" -> pluralLabel(ctx, n, R.plurals.q_lessons)
            "XP" -> pluralLabel(ctx, n, R.plurals.q_xp)
            "COMBO_XP" -> pluralLabel(ctx, n, R.plurals.q_combo)
            "SECONDS_SPENT_LEARNING" -> pluralLabel(ctx, n, R.plurals.q_time)
            "FIVE_CORRECT_IN_A_ROW" -> pluralLabel(ctx, n, R.plurals.q_five)
            "TEN_CORRECT_IN_A_ROW" -> pluralLabel(ctx, n, R.plurals.q_ten)
            "SPEAK_CHALLENGES" -> pluralLabel(ctx, n, R.plurals.q_speak)
            "LISTEN_CHALLENGES" -> pluralLabel(ctx, n, R.plurals.q_listen)
            "NINETY_ACCURACY_LESSONS" -> pluralLabel(ctx, n, R.plurals.q_acc90)
            "EIGHTY_ACCURACY_LESSONS" -> pluralLabel(ctx, n, R.plurals.q_acc80)
            "PERFECT_LESSONS" -> pluralLabel(ctx, n, R.plurals.q_perfect)
            "LEVELS" -> countLabel(ctx, n, R.string.q_levels)
            "UNITS" -> countLabel(ctx, n, R.string.q_units)
            "STORIES" -> countLabel(ctx, n, R.string.q_stories)
            "DEEPEST_PATH_NODE_SESSIONS" -> countLabel(ctx, n, R.string.q_new_lessons)
            "DEEPEST_PATH_NODE_STORIES" -> countLabel(ctx, n, R.string.q_stories)
            "MATCH_MADNESS" -> countLabel(ctx, n, R.string.q_match)
            "CHESS_SESSIONS" -> countLabel(ctx, n, R.string.q_chess_lessons)
            "CHESS_MATCHES", "CHESS_PLAY_PVP", "CHESS_MATCH_PLAY_BOT" -> countLabel(ctx, n, R.string.q_chess_play)
            "CHESS_MATCHES_WIN" ->
                if (n == 1) ctx.getString(R.string.q_chess_win1) else countLabel(ctx, n, R.string.q_chess_win)
            "REVIEW_MISTAKES" -> countLabel(ctx, n, R.string.q_mistakes)
            "EXTEND_STREAK" -> ctx.getString(R.string.q_extend_streak)
            "START_STREAK" -> ctx.getString(R.string.q_start_streak)
            "LEADERBOARD_RANKS" -> countLabel(ctx, n, R.string.q_lb_move)
            "TOP_THREE" -> ctx.getString(R.string.q_top3)
            "PRACTICE_HUB_SESSIONS", "PRACTICE_SESSIONS" -> countLabel(ctx, n, R.string.q_practice)
            else -> {
                // Unknown metrics get a generated label: "WORD_COUNT" with 5 becomes "Word count:
                // 5"; case changes use the default locale.
                var s = m.lowercase().replace('_', ' ')
                if (s.isNotEmpty()) s = s.substring(0, 1).uppercase() + s.substring(1)
                "$s: $n"
            }
        }
    }

    /**
     * The string resource receives n as its single format argument.
     */
    private fun countLabel(ctx: Context, n: Int, id: Int) = ctx.getString(id, n)
    /**
     * n both selects the quantity form and fills the format argument.
     */
    private fun pluralLabel(ctx: Context, n: Int, id: Int) = ctx.resources.getQuantityString(id, n, n)

    class Assigned(val goal: String, val title: String, val value: Int, val target: Int)

    /**
     * Returns the cached catalog whatever its day stamp; null if nothing is stored or it does not
     * parse.
     */
    fun schemaCached(ctx: Context): JSONObject? =
        ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString(KEY_SCHEMA, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun assignedToday(ctx: Context): List<Assigned>? {
        val p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        // A missing or unparsable record gives null.
        val root = p.getString(KEY_ASSIGNED, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (root.optString("date") != today) return null
        val goals = root.optJSONArray("goals") ?: return null
        val titles = root.optJSONArray("titles") ?: JSONArray()
        val values = root.optJSONArray("values") ?: JSONArray()
        val targets = root.optJSONArray("targets") ?: JSONArray()
        // titles, values and targets are read by the same index as goals; a shorter array yields
        // "" or 0 for the missing positions.
        val out = (0 until goals.length()).map {
            Assigned(goals.optString(it), titles.optString(it), values.optInt(it), targets.optInt(it))
        }
        // An empty goals list is reported as null, the same as no record.
        return if (out.isNotEmpty()) out else null
    }
}
