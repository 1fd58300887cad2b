/*
 * Looks up daily-quest texts in the installed Duolingo package's resources and fills in a count.
 * duoRes keeps one Resources per language tag, built by duoResNew from Duolingo's package context
 * with its locale overridden. labelIn and label map a metric to candidate resource names, read the
 * first one that exists, and pass it to render. render either picks a plural branch from ICU JSON
 * or uses the plain text, then puts n into the placeholders. dailyQuestsTitles collects the title
 * across DUO_UI_LOCALES once; any missing package, resource or parse failure gives null or skips
 * that entry.
 */
package cz.alteza.duowidget

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.text.PluralRules
import java.util.Locale
import org.json.JSONObject

// Texty daily questů ze zdrojů (plurals/strings) nainstalovaného Duolinga. Když balíček nebo zdroj chybí,
// vrací se null.
object DuoStrings {
    const val PKG = "com.duolingo"

    // UI jazyky, ve kterých se hledají titulky daily questů.
    val DUO_UI_LOCALES: List<Locale> =
        listOf("en", "es", "fr", "de", "it", "pt-BR", "nl-NL", "ru", "ja", "zh-CN", "zh-TW", "ko", "tr", "pl", "cs", "hu", "ro",
            "uk", "el", "sv", "vi", "ar", "hi", "id", "th", "tl", "bn", "te", "ta", "he", "pa", "fa", "ca")
        .map { Locale.forLanguageTag(it) }
    /**
     * label returns null unless the device's first locale language is in this set; labelIn has no
     * such check.
     */
    private val DUO_LANGS = setOf("cs", "pl", "de", "en", "fr", "es", "uk")

    // metric → kandidátní zdroje ve tvaru typ/název (pořadí je důležité, první nalezený vyhrává).
    private val MAP: Map<String, List<String>> = mapOf(
        "XP" to listOf("plurals/daily_quests_earn_xp"),
        "LESSONS" to listOf("plurals/daily_quests_lessons"),
        "PERFECT_LESSONS" to listOf("plurals/daily_quests_perfect_lessons"),
        "NINETY_ACCURACY_LESSONS" to listOf("plurals/daily_quests_accuracy"),
        "EIGHTY_ACCURACY_LESSONS" to listOf("plurals/score_80_or_higher_in_num_lessons_daily_quest"),
        "SPEAK_CHALLENGES" to listOf("plurals/daily_quests_speaking"),
        "LISTEN_CHALLENGES" to listOf("plurals/daily_quests_listening"),
        "SECONDS_SPENT_LEARNING" to listOf("plurals/daily_quest_spend_num_minutes_learning"),
        "LEVELS" to listOf("plurals/daily_quests_levels"),
        "MATCH_MADNESS" to listOf("plurals/daily_quest_match_madness"),
        "MULTI_SESSION_RAMP_UP" to listOf("plurals/daily_quest_multi_session"),
        "RAMP_UP" to listOf("plurals/daily_quest_lightning_round"),
        "CHESS_SESSIONS" to listOf("plurals/do_num_chess_lesson"),
        "EXTEND_STREAK" to listOf("string/extend_your_streak"),
        "DEEPEST_PATH_NODE_STORIES" to listOf("string/daily_quest_deepest_path_title")
    )
    // metriky s jediným textem, který platí jen pro n == 1.
    private val MAP_ONE: Map<String, String> = mapOf(
        "CHESS_MATCHES_WIN" to "string/win_a_chess_match",
        "CHESS_BLACK" to "string/win_a_match_as_black",
        "UNITS" to "string/finish_a_unit"
    )

    // Resources Duolinga podle jazykového tagu.
    private val resCache = HashMap<String, Resources>()
    /**
     * Only successful lookups are stored, so a locale whose Resources could not be built is
     * retried on every call.
     */
    private fun duoRes(ctx: Context, locale: Locale): Resources? =
        resCache[locale.toLanguageTag()] ?: duoResNew(ctx, locale)?.also { resCache[locale.toLanguageTag()] = it }
    /**
     * runCatching turns a failed createPackageContext, for example when Duolingo is not installed,
     * into null; the configuration is copied so the package context's own configuration is not
     * changed.
     */
    private fun duoResNew(ctx: Context, locale: Locale): Resources? = runCatching {
        val pc = ctx.createPackageContext(PKG, 0)
        val conf = Configuration(pc.resources.configuration).apply { setLocale(locale) }
        pc.createConfigurationContext(conf).resources
    }.getOrNull()

    // Titulek daily questů (daily_quests_title) ve všech UI jazycích; výsledek se drží v cache.
    private var titlesCache: Set<String>? = null
    /**
     * The set is cached even when empty, so if the first call finds nothing, later calls return
     * the empty set without retrying.
     */
    fun dailyQuestsTitles(ctx: Context): Set<String> = titlesCache ?: run {
        val out = HashSet<String>()
        for (loc in DUO_UI_LOCALES) {
            val res = duoRes(ctx, loc) ?: continue
            val id = res.getIdentifier("daily_quests_title", "plurals", PKG)
            // render gets n = 2, so the branch for two is chosen per locale, for example "other"
            // in English and "few" in Czech.
            if (id != 0) runCatching { render(res.getQuantityText(id, 1).toString(), 2, loc) }.getOrNull()?.let { out.add(it) }
        }
        titlesCache = out; out
    }

    fun labelIn(ctx: Context, metric: String, n: Int, locale: Locale): String? {
        val res = duoRes(ctx, locale) ?: return null
        // MAP_ONE texts are used only for n == 1, so "UNITS" with n = 2 returns null.
        val cands = MAP[metric] ?: MAP_ONE[metric]?.takeIf { n == 1 }?.let { listOf(it) } ?: return null
        for (c in cands) {
            val (type, name) = c.split('/', limit = 2)
            val id = res.getIdentifier(name, type, PKG); if (id == 0) continue
            // Plurals are read with quantity 1 because the real count is applied later in render;
            // plain strings use getText.
            val raw = runCatching { if (type == "plurals") res.getQuantityText(id, 1).toString() else res.getText(id).toString() }.getOrNull() ?: continue
            // If render yields null, the next candidate is tried.
            return render(raw, n, locale) ?: continue
        }
        return null
    }
    /**
     * Same lookup as labelIn, but it uses the device's first configured locale, gated by
     * DUO_LANGS.
     */
    fun label(ctx: Context, metric: String, n: Int): String? {
        val locale = ctx.resources.configuration.locales[0]
        if (locale.language !in DUO_LANGS) return null
        val res = duoRes(ctx, locale) ?: return null
        val cands = MAP[metric] ?: MAP_ONE[metric]?.takeIf { n == 1 }?.let { listOf(it) } ?: return null
        for (c in cands) {
            val (type, name) = c.split('/', limit = 2)
            val id = res.getIdentifier(name, type, PKG); if (id == 0) continue
            val raw = runCatching { if (type == "plurals") res.getQuantityText(id, 1).toString() else res.getText(id).toString() }.getOrNull() ?: continue
            return render(raw, n, locale) ?: continue
        }
        return null
    }

    // Vybere plurálový tvar podle pravidel jazyka a dosadí n; prázdný výsledek = null.
    private fun render(raw: String, n: Int, locale: Locale): String? {
        val s = raw.trimStart()
        // A leading brace marks ICU-style JSON shaped as plural → cases → branch → category texts.
        val text = if (s.startsWith("{")) {                       // ICU: vezmi větev odpovídající n
            val cases = runCatching {
                JSONObject(raw).getJSONObject("plural").getJSONObject("cases")
            }.getOrNull() ?: return null
            // Only the first branch returned by keys() is used.
            val forms = cases.optJSONObject(cases.keys().next()) ?: return null   // první větev
            // PluralRules maps n to a category: for Czech, 3 gives "few" and 5 gives "other". If
            // that fails, the code falls back to "other".
            val cat = runCatching { PluralRules.forLocale(locale).select(n.toDouble()) }.getOrNull() ?: "other"
            // The order is the chosen category, then "other", then "many". If all three are empty,
            // render returns null.
            forms.optString(cat).ifEmpty { forms.optString("other") }.ifEmpty { forms.optString("many") }.ifEmpty { return null }
        } else raw
        // proměnné {{num:…}}/{{string:…}} nahradí n
        return text.replace(Regex("""\{\{(num|string):[^}]*\}\}"""), n.toString()).trim().ifEmpty { null }
    }
}
