/*
 * Runs the whole refresh through WorkManager against a local web API server that serves
 * stubs/example.json, then checks prefs and every widget type. The server starts once for the
 * class and stops after it. Each test resets WorkManager and marks the active network as validated
 * Wi-Fi. Host.save and Host.awaitRefresh block until the unique duo_once work has finished, so the
 * checks read final state. The last two tests call Api.build directly on hand-made JSON to pin
 * down the ranking window and the end-time forms it decodes.
 */
package cz.alteza.duowidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The refresh through the real WorkManager against the web API stand-in on stubs/example.json. */
@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    companion object {
        /**
         * The server and token() read the same file, so each token typed here is one the server
         * was given.
         */
        private val data = File("stubs/example.json")
        private lateinit var server: Process
        /**
         * One server process serves every test in the class. Host.server returns once port 443
         * accepts a connection and gives up after about ten seconds.
         */
        @BeforeClass @JvmStatic fun startServer() { server = Host.server(data) }
        @AfterClass @JvmStatic fun stopServer() { server.destroy(); server.waitFor() }

        /**
         * Looks up the token of the user with this name in the data file; first() throws if no
         * user has that name.
         */
        fun token(user: String): String {
            val users = JSONObject(data.readText()).getJSONArray("users")
            return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == user }.getString("token")
        }
    }

    private val prefs get() = Host.prefs

    /**
     * network = true marks the active network as validated Wi-Fi before each test.
     */
    @Before fun setUp() = Host.start(network = true)

    @Test fun saveRefreshesEveryWidgetFromTheServer() {
        val board = Host.place(LeaderboardWidget::class.java, R.layout.widget)
        val mini = Host.place(MiniWidget::class.java, R.layout.widget_mini)
        val streak = Host.place(StreakWidget::class.java, R.layout.widget_streak)
        val streakMini = Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini)
        val quests = Host.place(QuestsWidget::class.java, R.layout.widget_quests)
        // The token goes in with a jwt_token= prefix here and bare in the diagnostics test, and
        // both refreshes succeed.
        Host.save("alice", "jwt_token=" + token("alice"))

        var v = Host.view(board)
        assertEquals(listOf("Bob", "120 XP", "2.", "Alice", "95 XP", "Carol", "60 XP"),
            listOf(R.id.name_above, R.id.xp_above, R.id.rank_me, R.id.name_me, R.id.xp_me, R.id.name_below, R.id.xp_below)
                .map { Host.text(v, it) })
        // Only the day count is checked, because the hours and minutes left move with the clock.
        assertTrue(Host.text(v, R.id.remaining).startsWith("4 d "))
        v = Host.view(mini)
        assertEquals(listOf("2.", "95 XP", "▲ 120", "▼ 60"), listOf(R.id.rank, R.id.xp_me, R.id.xp_above, R.id.xp_below).map { Host.text(v, it) })
        v = Host.view(streak)
        assertEquals(listOf("12", "✓ done today", "Today 20 / 50 XP"), listOf(R.id.streak, R.id.status, R.id.xp).map { Host.text(v, it) })
        assertEquals("12", Host.text(Host.view(streakMini), R.id.streak))
        // No quests read from the Duolingo app yet: the quest widget shows the day's numbers.
        assertEquals("Open the daily quests in Duolingo to see them here.\n20 / 50 XP · 7 min · 2 lessons\nChests opened: 1",
            Host.text(Host.view(quests), R.id.all_done))

        // None of the three error keys may exist after a good refresh.
        assertFalse(prefs.contains("error") || prefs.contains(Quests.KEY_ERROR) || prefs.contains(Streak.KEY_ERROR))
        val q = JSONObject(prefs.getString(Quests.KEY_CACHE, null)!!)
        // The quest cache holds what the server's data gives: one completed quest, one chest and
        // difficulty 2.
        assertEquals(listOf("lessons_core_daily_quest", 1, 2), listOf(q.getJSONArray("completed").get(0), q.getInt("chests"), q.getInt("difficulty")))
        assertEquals(1, q.getJSONArray("completed").length())
        // The gain of ten days ago is past Streak.fetch's nine-day cut.
        assertEquals(3, JSONObject(prefs.getString(Streak.KEY_CACHE, null)!!).getJSONArray("gains").length())
        assertEquals(3, Quests.schemaCached(Host.app)!!.length())
    }

    @Test fun diagnosticsShowLeagueQuestsAndShape() {
        val a = Host.save("alice", token("alice"))
        a.findViewById<Button>(R.id.debug).performClick()
        val info = a.findViewById<TextView>(R.id.info)
        // Polls for about ten seconds at most, idling the main looper between tries, until the
        // info text starts with League.
        repeat(200) { if (info.text.startsWith("League")) return@repeat; Thread.sleep(50); Host.idle() }
        val text = info.text.toString()
        assertTrue(text, text.startsWith("League:\n"))
        assertTrue(text, text.contains("\"name\": \"Alice\"") && text.contains("\"chests\": 1"))
        // The response shape gives each array as its length, and the cohort here has four
        // rankings.
        assertTrue(text, text.contains("Response shape:\n") && text.contains("\"rankings\":[\"len=4\""))
    }

    @Test fun errorsAreStoredAndShown() {
        // Each save overwrites the stored error. A rejected token stores the HTTP 401 message, and
        // a leaderboard placed afterwards shows it behind a warning sign.
        Host.save("alice", "bad")
        assertEquals("HTTP 401: invalid or expired token", prefs.getString("error", null))
        assertTrue(Host.text(Host.view(Host.place(LeaderboardWidget::class.java, R.layout.widget)), R.id.status).startsWith("⚠ "))
        // An unknown name, and then a user with no league, each replace the error with their own
        // message.
        Host.save("nobody", "x")
        assertTrue(prefs.getString("error", null)!!.startsWith("User nobody not found"))
        Host.save("erin", token("erin"))
        assertEquals("You are in no league this week", prefs.getString("error", null))
    }

    @Test fun widgetLifeSchedulesAndCancels() {
        // Calls onReceive directly with the enabled and disabled broadcasts instead of placing
        // widgets.
        val provider = LeaderboardWidget()
        provider.onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertFalse(Host.work(Widgets.PERIODIC).single().state.isFinished)
        provider.onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // With no widget placed, the disabled broadcast cancels the periodic work.
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, Host.work(Widgets.PERIODIC).single().state)
        // With a widget still placed, the schedule stays.
        Host.place(StreakWidget::class.java, R.layout.widget_streak)
        provider.onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // last() reads the newest entry under the unique work name.
        assertFalse(Host.work(Widgets.PERIODIC).last().state.isFinished)
    }

    @Test fun refreshBroadcastAndTapRefresh() {
        // Credentials go straight into prefs, and tap-open is off, so a tap refreshes instead of
        // opening the app.
        prefs.edit().putString("user", "alice").putString("token", token("alice")).putBoolean(Widgets.KEY_TAP_OPEN, false).commit()
        val w = Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini)
        // Placing the widget starts a refresh. Waiting for it before the streak cache is cleared
        // means only the next refresh can bring the cache back.
        Host.awaitRefresh()
        prefs.edit().remove(Streak.KEY_CACHE).commit()
        // The refresh broadcast sent to the widget's provider must restore the streak cache.
        Host.app.sendBroadcast(Intent(Host.app, StreakMiniWidget::class.java).setAction(Widgets.ACTION_REFRESH))
        Host.idle(); Host.awaitRefresh()
        assertTrue(prefs.contains(Streak.KEY_CACHE))
        prefs.edit().remove(Streak.KEY_CACHE).commit()
        // The same check again, this time through a tap on the widget, which then shows the streak
        // from the new cache.
        Host.view(w).findViewById<android.view.View>(R.id.root).performClick()
        Host.idle(); Host.awaitRefresh()
        assertEquals("12", Host.text(Host.view(w), R.id.streak))
    }

    /**
     * A raw ranking entry as the API gives it: the id, the display name u<id> and the score.
     */
    private fun row(id: Long, score: Int) = JSONObject().put("user_id", id).put("display_name", "u$id").put("score", score)
    /**
     * Wraps the rows under active.cohort.rankings and builds the window for the user uid.
     */
    private fun build(uid: Long, vararg rows: JSONObject) = Api.build(Host.app,
        JSONObject().put("active", JSONObject().put("cohort", JSONObject().put("rankings", JSONArray(rows.toList())))), uid)

    @Test fun buildWindowAtTheEdgesOfTheCohort() {
        // The scores are 10, 30 and 20 in that order, so ranks follow score and not list position.
        val rows = arrayOf(row(1, 10), row(2, 30), row(3, 20))
        // User 2 has the top score of 30: rank 1, no row above, and user 3 below at rank 2.
        val top = build(2, *rows)
        assertEquals(listOf(false, 1, 30, 2), listOf(top.has("above"), top.getJSONObject("me").getInt("rank"),
            top.getJSONObject("me").getInt("xp"), top.getJSONObject("below").getInt("rank")))
        // User 1 has the lowest score of 10: rank 3, user 3 above, and nothing below.
        val bottom = build(1, *rows)
        assertEquals(listOf("u3", 3, false), listOf(bottom.getJSONObject("above").getString("name"),
            bottom.getJSONObject("me").getInt("rank"), bottom.has("below")))
        // An id missing from the rankings and an empty cohort give different errors.
        assertEquals("You are not in your league's rankings", build(9, *rows).getString("error"))
        assertEquals("You are in no league this week", build(1).getString("error"))
    }

    @Test fun contestEndOverItsTimeForms() {
        // One instant as a millisecond count; every form below must decode to it.
        val ms = 1_800_000_000_000L
        // Nests value under path, building from the innermost key outward, and returns the
        // ends_at_ms that build derives for user id 1.
        fun end(vararg path: String, value: Any): Long {
            var o: Any = value
            for (k in path.reversed()) o = JSONObject().put(k, o)
            return Api.build(Host.app, o as JSONObject, 1).getLong("ends_at_ms")
        }
        // Seconds and milliseconds under the same key both yield ms, and so do seconds written as
        // a string.
        assertEquals(ms, end("active", "contest", "contest_end", value = ms / 1000))
        assertEquals(ms, end("active", "contest", "contest_end", value = ms))
        assertEquals(ms, end("leaderboard", "active_contest", "contest_end", value = (ms / 1000).toString()))
        // ISO text ending in Z, a clock time one hour later with a +01:00 offset, and text with a
        // space and no zone all name the same instant. The offset form is read from
        // next_contest_start.
        assertEquals(ms, end("leaderboard", "active_contest", "end", value = "2027-01-15T08:00:00Z"))
        assertEquals(ms, end("leaderboard", "next_contest_start", value = "2027-01-15T09:00:00+01:00"))
        assertEquals(ms, end("active", "contest", "contest_end", value = "2027-01-15 08:00:00"))
        // Text that is no time gives 0, which the leaderboard widget shows as an unknown end.
        assertEquals(0L, end("active", "contest", "contest_end", value = "soon"))
    }
}
