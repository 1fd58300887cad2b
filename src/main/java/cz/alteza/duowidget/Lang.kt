package cz.alteza.duowidget

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

// Vlastní jazyk aplikace. Výchozí = systémový; zvolený jazyk přebalí kontext (wrap), takže
// getString(R.string.…) jde z vybraného jazyka.
object Lang {
    const val KEY = "lang"
    // (kód, zobrazovaný název)
    val options: List<Pair<String, String?>> = listOf(
        "" to null, "cs" to "Čeština", "sk" to "Slovenčina", "pl" to "Polski", "de" to "Deutsch",
        "en" to "English", "fr" to "Français", "es" to "Español", "sl" to "Slovenščina", "uk" to "Українська"
    )

    fun code(ctx: Context): String = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    // Prázdný kód = systémový jazyk, kontext zůstává beze změny.
    fun wrap(ctx: Context): Context {
        val c = code(ctx)
        if (c.isEmpty()) return ctx
        val conf = Configuration(ctx.resources.configuration); conf.setLocale(Locale(c))
        return ctx.createConfigurationContext(conf)
    }
}
