package cz.alteza.duowidget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start (not part of the test run): the app in its host on the web API stand-in serving a data
 * file (-Dduo.data, by default stubs/example.json). Its first user's name and token are typed and
 * saved, the refresh runs to its end, one of each widget is placed, and what they show is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun run() {
        val data = File(System.getProperty("duo.data") ?: "stubs/example.json")
        val user = JSONObject(data.readText()).getJSONArray("users").getJSONObject(0)
        val server = Host.server(data)
        try {
            Host.start(network = true)
            val a = Host.save(user.getString("username"), user.getString("token"))
            println("== Settings screen (toast: ${ShadowToast.getTextOfLatestToast()})\n" + texts(a.window.decorView))
            for ((name, cls, layout) in listOf(
                Triple("Leaderboard", LeaderboardWidget::class.java, R.layout.widget),
                Triple("Mini leaderboard", MiniWidget::class.java, R.layout.widget_mini),
                Triple("Streak", StreakWidget::class.java, R.layout.widget_streak),
                Triple("Streak mini", StreakMiniWidget::class.java, R.layout.widget_streak_mini),
                Triple("Quests", QuestsWidget::class.java, R.layout.widget_quests))) {
                println("== $name widget\n" + texts(Host.view(Host.place(cls, layout))))
            }
        } finally {
            server.destroy(); server.waitFor()
        }
    }

    // The visible texts of a view tree, one a line.
    private fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is ViewGroup -> (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
        v is TextView -> v.text.toString()
        else -> ""
    }
}
