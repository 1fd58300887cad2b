/*
 * Fetches the user's streak data through Api and reduces it to a small JSON payload; the other
 * helpers read that payload back. fetch writes the keys start, end and gains that activeDays,
 * xpToday and doneToday expect. Days are compared as yyyy-MM-dd strings from ISO, which formats in
 * the device's default time zone, so "today" is the local calendar day.
 */
package cz.alteza.duowidget

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Streak payload, cached locally under key [KEY_CACHE]. */
object Streak {
    const val KEY_CACHE = "streak"
    const val KEY_ERROR = "streak_error"
    private val ISO = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** Build {streak,start,end,goal,gains:[[time,xp]...]} from the user endpoint. */
    @Throws(IOException::class, JSONException::class)
    fun fetch(ctx: Context): JSONObject {
        val tok = Api.tokenOf(ctx)
        val uid = Api.userIdOf(ctx)
        val u = Api.getJson(
            ctx,
            "https://www.duolingo.com/2017-06-30/users/$uid?fields=streak,streakData,xpGoal,xpGains",
            tok
        )
        val cur = u.optJSONObject("streakData")?.optJSONObject("currentStreak")
        val gains = JSONArray()
        // Cutoff in epoch seconds: now minus 9 days (777600 s); older gains are dropped.
        val since = System.currentTimeMillis() / 1000 - 9 * 24 * 3600
        u.optJSONArray("xpGains")?.let { arr ->
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val t = g.optLong("time")
                // Each kept gain becomes a two-element array [time, xp]; a missing xp is stored as
                // 0.
                if (t >= since) gains.put(JSONArray().put(t).put(g.optInt("xp")))
            }
        }
        return JSONObject()
            .put("streak", u.optInt("streak", 0))
            .put("start", cur?.optString("startDate", "") ?: "")
            .put("end", cur?.optString("endDate", "") ?: "")
            .put("goal", u.optInt("xpGoal", 0))
            .put("gains", gains)
    }

    fun iso(d: Date): String = ISO.format(d)

    /** Set of yyyy-MM-dd dates that count as active (from current streak range + gains). */
    fun activeDays(s: JSONObject): Set<String> {
        val out = HashSet<String>()
        try {
            val st = s.optString("start"); val en = s.optString("end")
            if (st.isNotEmpty() && en.isNotEmpty()) {
                // Any parse failure here is swallowed by the catch below, so the range is skipped
                // but gains are still counted.
                val cal = Calendar.getInstance(); cal.time = ISO.parse(st)!!
                val until = ISO.parse(en)!!
                var guard = 0
                // Adds every day from start to end inclusive, so start equal to end gives one day;
                // guard stops after 4000 days.
                while (!cal.time.after(until) && guard++ < 4000) {
                    out.add(ISO.format(cal.time)); cal.add(Calendar.DAY_OF_YEAR, 1)
                }
            }
        } catch (_: Throwable) {}
        val g = s.optJSONArray("gains") ?: JSONArray()
        for (i in 0 until g.length()) {
            val gain = g.optJSONArray(i) ?: continue
            // Gain times are epoch seconds, so they are multiplied by 1000 for Date.
            out.add(iso(Date(gain.optLong(0) * 1000)))
        }
        return out
    }

    /** XP earned today (summed from same-day gains). */
    fun xpToday(s: JSONObject): Int {
        val today = iso(Date()); var sum = 0
        val g = s.optJSONArray("gains") ?: JSONArray()
        for (i in 0 until g.length()) {
            val gain = g.optJSONArray(i) ?: continue
            // Index 0 holds the time and index 1 the XP, as written by fetch.
            if (iso(Date(gain.optLong(0) * 1000)) == today) sum += gain.optInt(1)
        }
        return sum
    }

    /**
     * True if today lies in the streak range or has any gain.
     */
    fun doneToday(s: JSONObject): Boolean = iso(Date()) in activeDays(s)

    fun minutesLeft(): Long {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, 1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        // Integer division truncates: at 23:59:30 the 30000 ms left give 0 minutes.
        return (c.timeInMillis - System.currentTimeMillis()) / 60000
    }
}
