/*
 * A settings screen that keeps every option in the private "cfg" SharedPreferences and follows
 * most changes with a call into Widgets so home-screen widgets pick them up at once. Credentials
 * go through saveSettings, a synchronous commit that also drops the stored "error" and "uid",
 * before anything that reads them runs. The language, scheme, mode, transparency and tap options
 * are written as their controls change and then followed by Widgets.renderAll. A language change
 * is committed and the activity recreated, so attachBaseContext wraps the new instance with the
 * new choice. The diagnostics button fetches on a background thread and posts the text back to the
 * UI thread.
 */
package cz.alteza.duowidget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    /**
     * Runs before onCreate, so every getString below resolves through the context returned by
     * Lang.wrap, and a recreate() picks up a newly stored language.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("cfg", MODE_PRIVATE)
        val user = findViewById<EditText>(R.id.user)
        val token = findViewById<EditText>(R.id.token)
        val info = findViewById<TextView>(R.id.info)

        user.setText(prefs.getString("user", ""))
        token.setText(prefs.getString("token", ""))

        findViewById<Button>(R.id.save).setOnClickListener {
            saveSettings(prefs, user, token)
            // Settings are committed first so the scheduled work and the immediate refresh read
            // the new user and token.
            Widgets.schedulePeriodic(this)
            Widgets.refreshNow(this)
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
        }

        // language picker: applied by recreating this activity + refreshing widgets
        val langSpinner = findViewById<Spinner>(R.id.lang)
        // Spinner positions equal Lang.options indices; an option with a null label shows the
        // localized "system" text.
        val langLabels = Lang.options.map { it.second ?: getString(R.string.lang_system) }
        langSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, langLabels)
        val curLang = Lang.code(this)
        // A stored code missing from the options makes indexOfFirst return -1, which
        // coerceAtLeast(0) turns into the first entry.
        langSpinner.setSelection(Lang.options.indexOfFirst { it.first == curLang }.coerceAtLeast(0))
        langSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val code = Lang.options[pos].first
                // The spinner reports its initial selection once it is laid out, including after
                // recreate(); returning when nothing changed prevents an endless recreate loop.
                if (code == Lang.code(this@MainActivity)) return
                // commit() (synchronous) so the new value is stored before recreating
                prefs.edit().putString("lang", code).commit()
                Widgets.renderAll(applicationContext)
                recreate()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // skin picker: live preview on the home-screen widgets
        val group = findViewById<RadioGroup>(R.id.scheme_group)
        val current = Scheme.current(this)
        Scheme.values().forEachIndexed { i, s ->
            val rb = RadioButton(this)
            // The offset lets the listener turn a checked id back into an index, e.g. the third
            // scheme gets id 1002 and maps to index 2.
            rb.id = 1000 + i
            rb.text = getString(s.label)
            rb.setTextColor(s.accent)
            rb.buttonTintList = ColorStateList.valueOf(s.accent)
            rb.textSize = 16f
            group.addView(rb)
            // The button is checked before the listener is attached, so opening the screen neither
            // rewrites the preference nor re-renders widgets.
            if (s == current) rb.isChecked = true
        }
        // Subtracting 1000 undoes the id offset to find the chosen Scheme.
        group.setOnCheckedChangeListener { _, checkedId ->
            val s = Scheme.values()[checkedId - 1000]
            prefs.edit().putString("scheme", s.name).apply()
            Widgets.renderAll(this)
        }

        // day/night display mode (independent of which skin is chosen)
        val modeIds = mapOf("system" to R.id.mode_system, "light" to R.id.mode_light, "dark" to R.id.mode_dark)
        val modeGroup = findViewById<RadioGroup>(R.id.mode_group)
        // An unknown stored mode falls back to the system button; as with the schemes, this runs
        // before the listener exists.
        modeGroup.check(modeIds[Look.mode(this)] ?: R.id.mode_system)
        // Reverse lookup of the map; an id not in it is stored as "system".
        modeGroup.setOnCheckedChangeListener { _, id ->
            val m = modeIds.entries.firstOrNull { it.value == id }?.key ?: "system"
            prefs.edit().putString("mode", m).apply()
            Widgets.renderAll(this)
        }

        // translucency slider: live preview on the home-screen widgets
        val transpLabel = findViewById<TextView>(R.id.transp_label)
        val transpSeek = findViewById<SeekBar>(R.id.transp)
        transpSeek.progress = Look.transparency(this)
        fun showTransp(t: Int) { transpLabel.text = getString(R.string.lbl_transp, t) }
        showTransp(transpSeek.progress)
        transpSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label follows every step, but the value is saved and widgets re-rendered only
            // when a touch ends, not once per step.
            override fun onProgressChanged(sb: SeekBar, t: Int, fromUser: Boolean) = showTransp(t)
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {
                prefs.edit().putInt("transparency", sb.progress).apply()
                Widgets.renderAll(this@MainActivity)
            }
        })

        // help screen
        findViewById<Button>(R.id.help).setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }

        // opens the system accessibility settings
        findViewById<Button>(R.id.acc_btn).setOnClickListener {
            startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
        }

        // widget tap behaviour
        val tapOpen = findViewById<Switch>(R.id.tap_open)
        // Tapping a widget opens something by default when the flag was never saved.
        tapOpen.isChecked = prefs.getBoolean("tap_open", true)
        tapOpen.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("tap_open", on).apply()
            Widgets.renderAll(this)
        }

        // version footer
        val ver = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
        // The version is blank when the package lookup throws or gives no name.
        findViewById<TextView>(R.id.version).text = getString(R.string.lbl_version, ver)

        findViewById<Button>(R.id.debug).setOnClickListener {
            // Saving first makes the fetches use the credentials as currently typed.
            saveSettings(prefs, user, token)
            info.text = getString(R.string.loading)
            // diagnostics run off the main thread
            Thread {
                // A throw from Api.fetch or Api.debugShape replaces the whole report, while a
                // Quests.fetch failure is caught on its own so the other sections still print.
                val text = try {
                    buildString {
                        append(getString(R.string.diag_result)); append(":\n")
                        append(Api.fetch(this@MainActivity).toString(2))
                        append("\n\n"); append(getString(R.string.diag_quests)); append(":\n")
                        append(runCatching { Quests.fetch(this@MainActivity).toString(2) }
                            .getOrElse { getString(R.string.error, it.message) })
                        append("\n\n"); append(getString(R.string.diag_shape)); append(":\n")
                        append(Api.debugShape(this@MainActivity))
                    }
                } catch (t: Throwable) {
                    // Throwables without a message are shown by their class name.
                    getString(R.string.error, t.message ?: t.javaClass.simpleName)
                }
                // Views may only be changed on the UI thread.
                runOnUiThread { info.text = text }
            }.start()
        }
    }

    /**
     * commit() is used so the values are stored before callers schedule work or start fetches.
     */
    private fun saveSettings(prefs: SharedPreferences, user: EditText, token: EditText) {
        prefs.edit()
            .putString("user", user.text.toString().trim())
            .putString("token", token.text.toString().trim())
            // token/username changed -> drop the stored error and uid
            .remove("error").remove("uid")
            .commit()  // synchronous
    }

    /**
     * Checked on every resume because the user may toggle the service in the settings opened by
     * acc_btn.
     */
    override fun onResume() {
        super.onResume()
        // Is the accessibility-based quest reader enabled?
        findViewById<TextView>(R.id.acc_status).setText(
            if (QuestReader.isEnabled(this)) R.string.acc_on else R.string.acc_off
        )
        val prefs = getSharedPreferences("cfg", MODE_PRIVATE)
        // Shows the last stored error or clears the field, which also removes a diagnostic report
        // when the screen resumes.
        findViewById<TextView>(R.id.info).text =
            prefs.getString("error", null)?.let { getString(R.string.last_error, it) } ?: ""
    }
}
