/*
 * Shows the help screen in the language picked in the app and copies the help command to the
 * clipboard. Lang.wrap in attachBaseContext swaps the context before onCreate, so the title,
 * layout and getString use that language.
 */
package cz.alteza.duowidget

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

class HelpActivity : Activity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.btn_help)
        setContentView(R.layout.activity_help)
        findViewById<Button>(R.id.copy).setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("cmd", getString(R.string.help_code)))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }
}
