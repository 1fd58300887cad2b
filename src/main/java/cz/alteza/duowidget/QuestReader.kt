package cz.alteza.duowidget

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Čte dnešní denní úkoly z obrazovky Duolinga (název úkolu, pod ním "x / y") a ukládá je pro widget úkolů. */
class QuestReader : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.packageName?.toString() != DuoStrings.PKG) return
        val root = event.source ?: rootInActiveWindow ?: return
        val texts = ArrayList<String>()
        collect(root, texts)
        val titles = DuoStrings.dailyQuestsTitles(this)
        val start = texts.indexOfFirst { it in titles }
        if (start < 0) return

        val goals = JSONArray(); val names = JSONArray(); val values = JSONArray(); val targets = JSONArray()
        for (i in start + 1 until texts.size - 1) {
            val m = PROGRESS.matchEntire(texts[i + 1]) ?: continue
            if (PROGRESS.matches(texts[i])) continue
            val target = m.groupValues[2].toInt()
            goals.put(goalOf(texts[i], target)); names.put(texts[i])
            values.put(m.groupValues[1].toInt()); targets.put(target)
        }
        // The title with no quest under it (still loading, or scrolled off) keeps what is stored.
        if (goals.length() == 0) return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val data = JSONObject().put("date", today).put("goals", goals).put("titles", names)
            .put("values", values).put("targets", targets).toString()
        val prefs = getSharedPreferences("cfg", Context.MODE_PRIVATE)
        // Content events come every half second while the screen is shown; an unchanged screen is not stored or redrawn again.
        if (prefs.getString(Quests.KEY_ASSIGNED, null) == data) return
        prefs.edit().putString(Quests.KEY_ASSIGNED, data).apply()
        Widgets.renderAll(this)
    }

    override fun onInterrupt() {}

    // Texty uzlů v pořadí na obrazovce (do hloubky, zleva doprava).
    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out) }
    }

    // Cíl ze schématu, jehož metrika má v některém jazyce Duolinga pro daný cíl přesně tento text; jinak "".
    private fun goalOf(title: String, target: Int): String {
        val schema = Quests.schemaCached(this) ?: return ""
        for (goal in schema.keys()) {
            val metric = schema.optJSONObject(goal)?.optString("metric") ?: continue
            if (DuoStrings.DUO_UI_LOCALES.any { DuoStrings.labelIn(this, metric, target, it) == title }) return goal
        }
        return ""
    }

    companion object {
        private val PROGRESS = Regex("""(\d+)\s*/\s*(\d+)""")

        fun isEnabled(ctx: Context): Boolean {
            val list = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val me = ComponentName(ctx, QuestReader::class.java)
            return list.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
