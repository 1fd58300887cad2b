/*
 * Feeds QuestReader accessibility events built from plain lists of texts. It then checks what the
 * service stores, what the quests widget draws from that, and which labels DuoStrings reads from
 * the installed Duolingo package. setUp resets the shared caches, installs the package and stores
 * a two-goal schema. show then builds a node tree and hands it to a new service instance, while
 * prefs carry over from one call to the next.
 */
package cz.alteza.duowidget

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** QuestReader on the Duolingo app stand-in's screen, and DuoStrings' texts from its resources. */
@RunWith(RobolectricTestRunner::class)
class QuestReaderTest {
    @Before fun setUp() {
        Host.start()
        Host.installDuolingo()
        // goalOf takes each goal's metric from this schema and compares that metric's label for
        // the on-screen target with the quest title.
        val schema = JSONObject()
            .put("xp_q", JSONObject().put("metric", "XP").put("tiers", JSONArray().put(30)))
            .put("lessons_q", JSONObject().put("metric", "LESSONS").put("tiers", JSONArray().put(3)))
        Host.prefs.edit().putString("schema", schema.toString()).commit()
    }

    /** Duolingo's window with these texts, in screen order, handed to the service as Android would. */
    private fun show(vararg texts: String) {
        // Root, one panel, then one leaf per text: collect walks depth first, so the leaves come
        // out in the order given.
        val root = AccessibilityNodeInfo.obtain()
        val panel = AccessibilityNodeInfo.obtain().also { shadowOf(root).addChild(it) }
        for (t in texts) shadowOf(panel).addChild(AccessibilityNodeInfo.obtain().apply { text = t })
        // Without this package name the service ignores the event, and setting the source node
        // means it never falls back to rootInActiveWindow.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = DuoStrings.PKG }
        shadowOf(event).setSourceNode(root)
        Robolectric.setupService(QuestReader::class.java).onAccessibilityEvent(event)
    }

    @Test fun questsOnScreenFillTheQuestsWidget() {
        val w = Host.place(QuestsWidget::class.java, R.layout.widget_quests)
        // Home comes before the title and is skipped, and each title is paired with the x / y line
        // after it. Try something new matches no metric, so its goal is empty.
        show("Home", "Daily Quests", "Earn 30 XP", "12 / 30", "Complete 3 lessons", "3 / 3", "Try something new", "0 / 2")
        assertEquals(listOf("xp_q", "lessons_q", ""), Quests.assignedToday(Host.app)!!.map { it.goal })
        val v = Host.view(w)
        // The finished 3 / 3 quest is left out, so two rows show and the third row is hidden.
        assertEquals(listOf("Earn 30 XP", "12 / 30", "Try something new", "0 / 2"),
            listOf(R.id.q1_label, R.id.q1_val, R.id.q2_label, R.id.q2_val).map { Host.text(v, it) })
        assertEquals(android.view.View.GONE, v.findViewById<android.view.View>(R.id.q3).visibility)
    }

    @Test fun panelInAnotherLanguageAndScreenWithoutTitle() {
        // There is no quests title here in any language, so nothing is stored.
        show("Verdiene 30 EP", "5 / 30", "Home")
        assertNull(Host.prefs.getString(Quests.KEY_ASSIGNED, null))
        // Tagesquests counts as a title, and the German label for XP at 30 still maps to xp_q.
        show("Tagesquests", "Verdiene 30 EP", "5 / 30")
        val q = Quests.assignedToday(Host.app)!!.single()
        assertEquals(listOf("xp_q", "Verdiene 30 EP", 5, 30), listOf(q.goal, q.title, q.value, q.target))
        show("Tagesquests", "Home")
        assertEquals("Verdiene 30 EP", Quests.assignedToday(Host.app)!!.single().title)
    }

    @Test fun labelsComeFromDuolingoInItsLanguagesOnly() {
        fun label(lang: String, metric: String, n: Int): String {
            Host.prefs.edit().putString(Lang.KEY, lang).commit()
            return Quests.labelFor(Lang.wrap(Host.app), metric, n)
        }
        assertEquals("Verdiene 30 EP", label("de", "XP", 30))
        // The targets 3 and 5 take different Czech plural forms.
        assertEquals("Dokonči 3 lekce", label("cs", "LESSONS", 3))
        assertEquals("Dokonči 5 lekcí", label("cs", "LESSONS", 5))
        // Slovak is no language of Duolingo's UI: DuoStrings gives nothing and the app's own plurals stand.
        assertEquals("Earn 30 XP", label("sk", "XP", 30))
        assertNull(DuoStrings.label(Lang.wrap(Host.app), "XP", 30))
    }

    @Test fun tapOpensDuolingo() {
        // With tap-open left at its default, a tap starts the launcher activity that
        // installDuolingo registered.
        val w = Host.place(StreakMiniWidget::class.java, R.layout.widget_streak_mini)
        Host.view(w).findViewById<android.view.View>(R.id.root).performClick()
        val started = shadowOf(Host.app).nextStartedActivity
        assertEquals("com.duolingo.app.LaunchActivity", started.component!!.className)
    }
}
