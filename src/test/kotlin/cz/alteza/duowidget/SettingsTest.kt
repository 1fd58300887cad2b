/*
 * Opens MainActivity and HelpActivity through Robolectric and checks that each control writes its
 * pref key and that placed widgets are redrawn from it. Host.start runs here without a network, so
 * the save test only checks that work was enqueued. widget() stores a one-row league window and a
 * token, so the leaderboard can draw from prefs alone. Later tests read the toast text, the
 * started intents and the clipboard to confirm each button's effect.
 */
package cz.alteza.duowidget

import android.content.ClipboardManager
import android.graphics.PorterDuffColorFilter
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings screen: each control stores its value and does its job. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs get() = Host.prefs

    @Before fun setUp() = Host.start()

    /**
     * setup() takes the activity through create, start and resume, and the controller is returned
     * so a test can pause, resume or read it.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A leaderboard widget on the home screen, drawn from a stored league window. */
    private fun widget(): Int {
        // The window holds only the me row, which is enough for the rank_me and name_me views that
        // the look test reads.
        val me = JSONObject().put("rank", 1).put("name", "Alice").put("xp", 95)
        prefs.edit().putString("token", "t").putString("cache", JSONObject().put("me", me).toString()).commit()
        return Host.place(LeaderboardWidget::class.java, R.layout.widget)
    }

    @Test fun saveTrimsStoresAndStartsRefresh() {
        // An error and a uid stored before must be dropped once new credentials are saved.
        prefs.edit().putString("error", "HTTP 500").putLong("uid", 5).commit()
        val a = open().get()
        // Spaces and the trailing newline are trimmed before the values are stored.
        a.findViewById<EditText>(R.id.user).setText("  alice ")
        a.findViewById<EditText>(R.id.token).setText(" jwt_token=abc \n")
        a.findViewById<Button>(R.id.save).performClick()
        assertEquals(listOf("alice", "jwt_token=abc"), listOf(prefs.getString("user", null), prefs.getString("token", null)))
        assertFalse(prefs.contains("error") || prefs.contains("uid"))
        // Saving enqueues the periodic work and one run of duo_once.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), Host.work(Widgets.PERIODIC).map { it.state })
        assertEquals(1, Host.work("duo_once").size)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test fun languageStoresCodeAndRecreatesInCzechWithTheWidgets() {
        val w = Host.place(QuestsWidget::class.java, R.layout.widget_quests)
        val c = open()
        val lang = c.get().findViewById<Spinner>(R.id.lang)
        // Entry 0 is the system language, and entry 1 is Czech, stored as cs.
        assertEquals("System language", lang.adapter.getItem(0))
        lang.setSelection(1)
        // Idling the main looper lets the effects of the selection run before the checks.
        Host.idle()
        assertEquals("cs", prefs.getString(Lang.KEY, null))
        // The screen comes back in Czech, and the quests widget title follows it.
        assertEquals("Uložit", c.get().findViewById<Button>(R.id.save).text.toString())
        assertEquals("Denní úkoly", Host.text(Host.view(w), R.id.title))
        // The spinner read from the current activity keeps Czech selected. Choosing entry 0 then
        // stores an empty code and brings back the English title.
        val again = c.get().findViewById<Spinner>(R.id.lang)
        assertEquals(1, again.selectedItemPosition)
        again.setSelection(0)
        Host.idle()
        assertEquals("", prefs.getString(Lang.KEY, null))
        assertEquals("Daily quests", Host.text(Host.view(w), R.id.title))
    }

    @Test fun skinModeAndTranslucencyStoreAndRedraw() {
        val w = widget()
        val a = open().get()
        // Scheme buttons have ids of 1000 plus the scheme's ordinal. Checking one stores the
        // scheme's name and recolours rank_me with its accent.
        a.findViewById<RadioGroup>(R.id.scheme_group).check(1000 + Scheme.RED.ordinal)
        assertEquals("RED", prefs.getString(Scheme.KEY, null))
        assertEquals(Scheme.RED.accent, Host.view(w).findViewById<TextView>(R.id.rank_me).currentTextColor)

        // Dark mode turns the name text white and tints the background with BG_DARK.
        a.findViewById<RadioGroup>(R.id.mode_group).check(R.id.mode_dark)
        assertEquals("dark", prefs.getString(Look.KEY_MODE, null))
        assertEquals(0xFFFFFFFF.toInt(), Host.view(w).findViewById<TextView>(R.id.name_me).currentTextColor)
        assertEquals(Look.BG_DARK, (Host.view(w).findViewById<ImageView>(R.id.bg).colorFilter as PorterDuffColorFilter).color)

        val seek = a.findViewById<SeekBar>(R.id.transp)
        // The label starts at 10 % and follows the bar at once, but the value is stored only when
        // tracking stops.
        assertEquals("Translucency: 10 %", a.findViewById<TextView>(R.id.transp_label).text.toString())
        seek.progress = 40
        assertEquals("Translucency: 40 %", a.findViewById<TextView>(R.id.transp_label).text.toString())
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals(40, prefs.getInt(Look.KEY_TRANSP, 0))
        // At 40 % translucency, 60 % of 255 is left, which is 153.
        assertEquals(153, Host.view(w).findViewById<ImageView>(R.id.bg).imageAlpha)
    }

    @Test fun tapSwitchStores() {
        val tap = open().get().findViewById<Switch>(R.id.tap_open)
        tap.performClick()
        // The stored value reads true before the click and false after it, so one click turns
        // tap-open off.
        assertFalse(prefs.getBoolean(Widgets.KEY_TAP_OPEN, true))
    }

    @Test fun helpOpensAndCopiesTheCode() {
        val a = open().get()
        a.findViewById<Button>(R.id.help).performClick()
        // Help starts HelpActivity, and that same intent is used to build the activity.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, intent.component!!.className)
        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        help.findViewById<Button>(R.id.copy).performClick()
        val clip = help.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Copy puts help_code on the clipboard and shows the Copied toast.
        assertEquals(help.getString(R.string.help_code), clip)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test fun accessibilityStatusLastErrorAndVersion() {
        prefs.edit().putString("error", "HTTP 500").commit()
        val c = open()
        val a = c.get()
        // ENABLED_ACCESSIBILITY_SERVICES lists nothing yet, so the status reads off.
        assertEquals("Quest reader: off", a.findViewById<TextView>(R.id.acc_status).text.toString())
        assertEquals("Last error: HTTP 500", a.findViewById<TextView>(R.id.info).text.toString())
        assertEquals("Version 1.0", a.findViewById<TextView>(R.id.version).text.toString())
        a.findViewById<Button>(R.id.acc_btn).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Back from the system settings with the reader switched on.
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example/.Other:cz.alteza.duowidget/.QuestReader")
        // The list holds two entries joined by a colon. isEnabled splits them and matches the
        // short .QuestReader form against its own component. Pausing and resuming makes the screen
        // show the new status.
        c.pause().resume()
        assertEquals("Quest reader: on", a.findViewById<TextView>(R.id.acc_status).text.toString())
    }
}
