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
        "" to null, "" to "", "" to "Slovenčina", "" to "Polski", "" to "Deutsch",
        "" to "English", "" to "Français", "" to "Español", "" to "Slovenščina", "" to ""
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
