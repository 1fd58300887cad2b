/*
 * Draws each widget type straight from prefs written by hand in the shape RefreshWorker and
 * QuestReader store, with no network or refresh involved. setUp stores a token and a fetch time.
 * The helpers write the league window under cache, the streak and the quest data, all relative to
 * the single now of the test instance. Each test places a widget, reads the texts and visibilities
 * of its view, and then changes prefs and places another widget to see a second state.
 */
package cz.alteza.duowidget

import android.view.View
import android.widget.ProgressBar
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each widget drawn from prefs as RefreshWorker and QuestReader store them. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    /**
     * JUnit builds a new instance for each test, so within a test every stored time and every
     * expected fetch-time string uses this one instant.
     */
    private val now = System.currentTimeMillis()
    private fun row(rank: Int, name: String, xp: Int) = JSONObject().put("rank", rank).put("name", name).put("xp", xp)
    /**
     * The yyyy-MM-dd date of the moment msAgo before now, in the default time zone.
     */
    private fun iso(msAgo: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now - msAgo))

    @Before fun setUp() {
        Host.start()
        // A non-blank token avoids the ask-for-token status, and fetched = now is the time the
        // status line shows when no error is stored.
        Host.prefs.edit().putString("token", "t").putLong("fetched", now).commit()
    }

    private fun cache(endsIn: Long, above: Boolean = true, below: Boolean = true) {
        // An endsIn of 0 stores an end of 0 rather than now; any other value puts the end that
        // many milliseconds from now. The user sits at rank 4.
        val c = JSONObject().put("ends_at_ms", if (endsIn == 0L) 0 else now + endsIn).put("me", row(4, "Alice", 95))
        if (above) c.put("above", row(3, "Bob", 120))
        if (below) c.put("below", row(5, "Carol", 60))
        Host.prefs.edit().putString("cache", c.toString()).commit()
    }

    /** A stored streak; today's gain only where [xpToday] is above zero. */
    private fun streak(days: Int, endsDaysAgo: Int, goal: Int, xpToday: Int) {
        val gains = JSONArray()
        // Each gain is a pair of epoch seconds and XP, here one minute before now.
        if (xpToday > 0) gains.put(JSONArray().put(now / 1000 - 60).put(xpToday))
        // The streak ends endsDaysAgo days ago and starts days - 1 days before that. For 30 days
        // ending at 0, start is 29 days ago and end is today.
        val s = JSONObject().put("streak", days).put("start", iso((endsDaysAgo + days - 1) * day))
            .put("end", iso(endsDaysAgo * day)).put("goal", goal).put("gains", gains)
        Host.prefs.edit().putString("streak", s.toString()).commit()
    }

    @Test fun leaderboardShowsRowsTimeLeftAndFetchTime() {
        // 93,780,000 ms is 1 d 2 h 3 min, and the extra 30 s keeps the minutes at 3 while the test
        // runs.
        cache(93_780_000L + 30_000)
        val v = Host.view(Host.place(LeaderboardWidget::class.java, R.layout.widget))
        assertEquals(listOf("3.", "Bob", "120 XP", "4.", "Alice", "95 XP", "5.", "Carol", "60 XP"),
            listOf(R.id.rank_above, R.id.name_above, R.id.xp_above, R.id.rank_me, R.id.name_me, R.id.xp_me,
                R.id.rank_below, R.id.name_below, R.id.xp_below).map { Host.text(v, it) })
        assertEquals("1 d 2 h 3 min left", Host.text(v, R.id.remaining))
        // With no error stored, the status is the fetch time in the short time format.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now)), Host.text(v, R.id.status))
    }

    @Test fun leaderboardStatusAndMissingRows() {
        // The end lies one second in the past and there is no row above. The above row is hidden,
        // the below row shows, and the stored error puts a warning sign in the status.
        cache(-1000, above = false)
        Host.prefs.edit().putString("error", "HTTP 500").commit()
        var v = Host.view(Host.place(LeaderboardWidget::class.java, R.layout.widget))
        assertEquals(View.GONE, v.findViewById<View>(R.id.row_above).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.row_below).visibility)
        assertEquals("The league has ended", Host.text(v, R.id.remaining))
        assertTrue(Host.text(v, R.id.status).startsWith("⚠ "))
        // A blank token (the user saved spaces) asks for the token, whatever else is stored.
        cache(0)
        Host.prefs.edit().putString("token", " ").commit()
        v = Host.view(Host.place(LeaderboardWidget::class.java, R.layout.widget))
        assertEquals("Set the token in the app", Host.text(v, R.id.status))
        // An end of 0 reads as unknown.
        assertEquals("End unknown", Host.text(v, R.id.remaining))
    }

    @Test fun miniShowsRankNeighboursAndCompactTime() {
        // 3,600,000 + 150,000 ms is 1 h 2.5 min, which the mini widget shows compactly as 1h 2m.
        cache(3_600_000L + 150_000, below = false)
        val v = Host.view(Host.place(MiniWidget::class.java, R.layout.widget_mini))
        assertEquals(listOf("1h 2m", "4.", "95 XP", "▲ 120"),
            listOf(R.id.remaining, R.id.rank, R.id.xp_me, R.id.xp_above).map { Host.text(v, it) })
        // The missing below neighbour is made INVISIBLE, not GONE as the leaderboard's rows are.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.xp_below).visibility)
        // Without data the rank is a dash and the status stands in for the XP.
        Host.prefs.edit().remove("cache").commit()
        val empty = Host.view(Host.place(MiniWidget::class.java, R.layout.widget_mini))
        // With no error stored, the fetch time fills xp_me.
        assertEquals(listOf("?", "–", DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now))),
            listOf(R.id.remaining, R.id.rank, R.id.xp_me).map { Host.text(empty, it) })
    }

    @Test fun streakShowsDaysWeekAndTodaysXp() {
        // A 30-day streak ending today, with a goal of 50 and 20 XP gained today.
        streak(30, 0, 50, 20)
        val v = Host.view(Host.place(StreakWidget::class.java, R.layout.widget_streak))
        assertEquals(listOf("30", "days", "✓ done today", "Today 20 / 50 XP"),
            listOf(R.id.streak, R.id.days_word, R.id.status, R.id.xp).map { Host.text(v, it) })
        // 20 of 50 XP is 40 %.
        assertEquals(40, v.findViewById<ProgressBar>(R.id.xp_bar).progress)
        // Days up to today are done, days after it are still empty.
        val cells = listOf(R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6).map { Host.text(v, it) }
        val done = cells.count { it == "✓" }
        assertTrue(done >= 1)
        // Only the shape is checked, ticks first and then blanks, because how many cells are
        // ticked depends on where today falls in the week.
        assertEquals(List(done) { "✓" } + List(7 - done) { "" }, cells)
    }

    @Test fun streakNotDoneTodayAndNoState() {
        // The streak ended yesterday and today has no XP yet: time is running out, no goal means plain XP.
        streak(1, 1, 0, 0)
        var v = Host.view(Host.place(StreakWidget::class.java, R.layout.widget_streak))
        // A goal of 0 leaves a bare XP count of 0, and the status counts down in minutes.
        assertEquals(listOf("1", "day", "0 XP"), listOf(R.id.streak, R.id.days_word, R.id.xp).map { Host.text(v, it) })
        assertTrue(Host.text(v, R.id.status).endsWith(" min left"))
        val mini = Host.view(Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini))
        // The mini widget marks the same state with an hourglass.
        assertTrue(Host.text(mini, R.id.status).startsWith("⏳ "))
        Host.prefs.edit().remove("streak").commit()
        v = Host.view(Host.place(StreakWidget::class.java, R.layout.widget_streak))
        // With no stored streak there is a dash, the plural word and an ellipsis.
        assertEquals(listOf("–", "days", "…"), listOf(R.id.streak, R.id.days_word, R.id.status).map { Host.text(v, it) })
    }

    @Test fun streakMiniShowsStreakAndTick() {
        // 60 XP against a goal of 50 ticks the mini widget.
        streak(7, 0, 50, 60)
        val v = Host.view(Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini))
        assertEquals(listOf("7", "✓"), listOf(R.id.streak, R.id.status).map { Host.text(v, it) })
        Host.prefs.edit().remove("streak").commit()
        val empty = Host.view(Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini))
        assertEquals(listOf("–", "…"), listOf(R.id.streak, R.id.status).map { Host.text(empty, it) })
    }

    private fun quests(goals: List<String>, titles: List<String>, values: List<Int>, targets: List<Int>) {
        // xp_q has threshold 30 and tiers 10 and 30, and time_q counts seconds with threshold 300.
        // The refresh data marks done_q completed and gives progress of 12, 150 and 2.
        val schema = JSONObject()
            .put("xp_q", JSONObject().put("metric", "XP").put("threshold", 30).put("tiers", JSONArray().put(10).put(30)))
            .put("time_q", JSONObject().put("metric", "SECONDS_SPENT_LEARNING").put("threshold", 300).put("tiers", JSONArray()))
        val data = JSONObject().put("completed", JSONArray().put("done_q")).put("difficulty", 2).put("chests", 1)
            .put("progress", JSONObject().put("xp_q", 12).put("time_q", 150).put("lessons_core_daily_quest", 2))
        // Today's quests as read on screen, in parallel arrays that share one index.
        val assigned = JSONObject().put("date", iso(0)).put("goals", JSONArray(goals)).put("titles", JSONArray(titles))
            .put("values", JSONArray(values)).put("targets", JSONArray(targets))
        Host.prefs.edit().putString("schema", schema.toString()).putString("quests", data.toString())
            .putString(Quests.KEY_ASSIGNED, assigned.toString()).commit()
    }

    @Test fun questsShowUnfinishedQuestsWithBars() {
        // Goal progress from the refresh beats the value read on screen; an empty title takes the app's label.
        quests(listOf("xp_q", "time_q", "done_q", ""), listOf("", "Learn", "Done", "Read"), listOf(5, 1, 0, 1), listOf(0, 5, 3, 4))
        val v = Host.view(Host.place(QuestsWidget::class.java, R.layout.widget_quests))
        // For xp_q the empty title becomes Earn 30 XP and the target of 0 is shown as 30, with 12
        // from the refresh instead of the 5 read. For time_q, 150 seconds shows as 2 of 5. done_q
        // is completed and left out, and the goal-less Read keeps its on-screen 1 / 4.
        assertEquals(listOf("Daily quests", "Earn 30 XP", "12 / 30", "Learn", "2 / 5", "Read", "1 / 4"),
            listOf(R.id.title, R.id.q1_label, R.id.q1_val, R.id.q2_label, R.id.q2_val, R.id.q3_label, R.id.q3_val)
                .map { Host.text(v, it) })
        // 12 of 30 is 40 %.
        assertEquals(40, v.findViewById<ProgressBar>(R.id.q1_bar).progress)
        // Unfinished quests remain, so the all-done text stays hidden.
        assertEquals(View.GONE, v.findViewById<View>(R.id.all_done).visibility)
    }

    @Test fun questsAllDoneNoneAssignedAndError() {
        // done_q is completed, xp_q shows 30 of 30 on screen though the refresh has 12, and the
        // goal-less quest is at 2 of 2. All three count as done, so here the higher figure wins,
        // just as 12 beat 5 above.
        quests(listOf("done_q", "xp_q", ""), listOf("A", "B", "C"), listOf(0, 30, 2), listOf(1, 30, 2))
        var v = Host.view(Host.place(QuestsWidget::class.java, R.layout.widget_quests))
        assertEquals("All daily quests done!", Host.text(v, R.id.all_done))
        assertEquals(View.GONE, v.findViewById<View>(R.id.q1).visibility)
        // No quests assigned today: the stats instead, with today's XP against the goal.
        streak(3, 0, 50, 20)
        Host.prefs.edit().remove(Quests.KEY_ASSIGNED).commit()
        v = Host.view(Host.place(QuestsWidget::class.java, R.layout.widget_quests))
        // 20 / 50 XP comes from today's gain and the streak goal, the lesson count from the
        // lessons_core_daily_quest progress, and the chest count from the quest data.
        assertEquals("Open the daily quests in Duolingo to see them here.\n20 / 50 XP · 0 min · 2 lessons\nChests opened: 1",
            Host.text(v, R.id.all_done))
        // With the quest data gone and quests_error stored, the title reports the error and the
        // stats text is hidden.
        Host.prefs.edit().remove("quests").putString("quests_error", "HTTP 500").commit()
        v = Host.view(Host.place(QuestsWidget::class.java, R.layout.widget_quests))
        assertEquals("Daily quests: error", Host.text(v, R.id.title))
        assertEquals(View.GONE, v.findViewById<View>(R.id.all_done).visibility)
    }
}
