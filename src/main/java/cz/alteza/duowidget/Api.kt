/*
 * Fetches a leaderboard as JSON over HTTP with a bearer token kept in the "cfg" shared
 * preferences, and reduces it to a small widget payload: the contest end time plus rows for the
 * player above, the current user and the player below. fetch first resolves the user id, which may
 * need the token and a profile lookup, then requests the leaderboard and passes it to build. The
 * resolved id is stored under KEY_UID, so later calls skip that lookup. Missing settings and HTTP
 * failures throw IOException, while an unusable league shape comes back as a JSON object with an
 * "error" key.
 */
package cz.alteza.duowidget

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

object Api {
    private const val LB_URL = "https://duolingo-leaderboards-prod.duolingo.com/leaderboards/7d9f5dd1-8423-491a-91f2-2532052038ce/users/"
    const val KEY_CACHE = "cache"; const val KEY_UID = "uid"; const val KEY_USER = "user"
    const val KEY_TOKEN = "token"; const val KEY_ERROR = "error"; const val KEY_FETCHED = "fetched"; const val CFG = "cfg"

    /** Hlavní volání. Vrací data nebo {"error": "..."}. */
    fun fetch(ctx: Context): JSONObject = build(ctx, fetchRaw(ctx), userId(ctx))

    /** Diagnostika: vrátí strukturu surové odpovědi (klíče + délky polí) – bez tvého uživatelského jména. */
    fun debugShape(ctx: Context): String = shape(fetchRaw(ctx), "").toString()

    fun tokenOf(ctx: Context): String = token(ctx)

    fun userIdOf(ctx: Context): Long = userId(ctx)

    fun getJson(ctx: Context, url: String, token: String?): JSONObject = get(url, token, ctx)

    /** Surová odpověď leaderboards. */
    private fun fetchRaw(ctx: Context): JSONObject {
        val uid = userId(ctx)
        // The user id becomes a path segment, and the current millisecond time makes every request
        // URL different.
        val url = LB_URL + uid + "?client_unlocked=true&_=" + System.currentTimeMillis()
        return get(url, token(ctx), ctx)
    }

    private fun token(ctx: Context): String {
        val p = ctx.getSharedPreferences(CFG, Context.MODE_PRIVATE)
        // A value pasted as " jwt_token=abc " is reduced to "abc"; an empty result is rejected.
        val t = (p.getString(KEY_TOKEN, "") ?: "").trim().removePrefix("jwt_token=").trim()
        if (t.isEmpty()) throw IOException(ctx.getString(R.string.err_no_token))
        return t
    }

    /** Zjistí uživatelské ID – nejdřív z JWT (offline), jinak z jména přes profil API. Výsledek cachuje v prefs. */
    private fun userId(ctx: Context): Long {
        val p = ctx.getSharedPreferences(CFG, Context.MODE_PRIVATE)
        val cached = p.getLong(KEY_UID, 0L)
        // Only a positive stored id is trusted; 0 means not resolved yet.
        if (cached > 0) return cached

        // The token is read before the username fallback, so a missing token throws even when a
        // username is set.
        var id = idFromJwt(token(ctx))
        if (id <= 0) {
            val name = (p.getString(KEY_USER, "") ?: "").trim()
            if (name.isEmpty()) throw IOException(ctx.getString(R.string.err_no_user))
            val url = "https://www.duolingo.com/2017-06-30/users?username=" + URLEncoder.encode(name, "UTF-8")
            val d = get(url, null, ctx)
            // Takes the id of the first entry in "users"; an absent array or entry yields 0.
            id = d.optJSONArray("users")?.optJSONObject(0)?.optLong("id", 0) ?: 0
            // Appends the first 200 characters of the response to help show why nothing matched.
            if (id <= 0) throw IOException(ctx.getString(R.string.err_user_nf, name) + " " + d.toString().take(200))
        }
        p.edit().putLong(KEY_UID, id).apply()
        return id
    }

    /**
     * Decodes the middle JWT segment as unpadded URL-safe Base64 and reads its "sub" claim as a
     * number. Any failure gives 0, which sends userId to the username lookup: too few segments,
     * bad Base64, a missing "sub" (its text "null" does not parse) or a non-numeric value.
     */
    private fun idFromJwt(token: String): Long = runCatching {
        val body = token.split('.')[1]
        val json = String(Base64.decode(body, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        JSONObject(json).opt("sub").toString().toLong()
    }.getOrDefault(0)

    /**
     * Connect and read time out after 15 s each. Any non-2xx status throws IOException, and for
     * 401 or 403 the localized token hint is appended when a context is given. The connection is
     * closed on every path.
     */
    private fun get(url: String, token: String?, ctx: Context? = null): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000; conn.readTimeout = 15000
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36")
            val code = conn.responseCode
            if (code in 200..299) {
                // A body that is not a JSON object makes the JSONObject constructor throw.
                return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            }
            val tokenErr = ctx?.getString(R.string.err_token) ?: "invalid token?"
            val msg = when (code) {
                401, 403 -> "HTTP $code" + tokenErr
                else -> "HTTP $code"
            }
            throw IOException(msg)
        } finally { conn.disconnect() }
    }

    /** Sestaví okénko: hráč nad, já, hráč pod. Pořadí podle skóre. */
    fun build(ctx: Context, raw: JSONObject, uid: Long): JSONObject {
        val out = JSONObject()
        // Set before any check, so error results also carry the end time, or 0 when none is found.
        out.put("ends_at_ms", findEnd(raw))

        val cohort = raw.optJSONObject("active")?.optJSONObject("cohort")
        val arr = cohort?.optJSONArray("rankings")
        if (arr == null || arr.length() == 0) {
            out.put(KEY_ERROR, ctx.getString(R.string.err_no_league)); return out
        }
        // Skips non-object entries and sorts by score, highest first. The sort is stable, so equal
        // scores keep their response order. Scores [50, 120, 80] become [120, 80, 50], and a user
        // with 80 sits at index 1 with rank 2.
        val ranks = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .sortedByDescending { it.optInt("score", 0) }

        val idx = ranks.indexOfFirst { it.optLong("user_id", -1L) == uid }
        if (idx < 0) { out.put(KEY_ERROR, ctx.getString(R.string.err_not_in_cohort)); return out }

        // At index 0 there is no "above" key, and for the last entry there is no "below".
        buildRow(ranks, idx - 1)?.let { out.put("above", it) }
        buildRow(ranks, idx)?.let { out.put("me", it) }
        buildRow(ranks, idx + 1)?.let { out.put("below", it) }
        return out
    }

    private fun buildRow(ranks: List<JSONObject>, i: Int): JSONObject? {
        if (i < 0 || i >= ranks.size) return null
        return JSONObject()
            .put("rank", i + 1)
            .put("name", ranks[i].optString("display_name", "?"))
            .put("xp", ranks[i].optInt("score", 0))
    }

    /** Konec soutěže: první kladná hodnota ze známých cest v odpovědi, normalizovaná na ms. */
    private fun findEnd(raw: JSONObject): Long {
        // Walks nested objects by key and returns null when a key is missing, a step is not an
        // object or the value is JSON null.
        fun path(vararg keys: String): Any? {
            var c: Any? = raw
            for (k in keys) { c = (c as? JSONObject)?.opt(k) ?: return null }
            return if (c == JSONObject.NULL) null else c
        }
        // Order matters, because the first candidate that converts to a positive time wins.
        val candidates = listOf(
            path("active", "contest", "contest_end"),
            path("leaderboard", "active_contest", "contest_end"),
            path("leaderboard", "active_contest", "end"),
            path("leaderboard", "next_contest_start")
        )
        for (c in candidates) {
            val ms = toMs(c); if (ms > 0) return ms
        }
        return 0
    }

    /** Převede číslo/text (epoch ms, epoch s, ISO) na epoch v ms. */
    private fun toMs(v: Any?): Long {
        if (v == null) return 0
        // Values below 10^12 are taken as epoch seconds, so 1_700_000_000 becomes
        // 1_700_000_000_000 ms, and larger values are kept as milliseconds.
        if (v is Number) { val n = v.toLong(); return if (n < 1_000_000_000_000L) n * 1000 else n }
        if (v is String) {
            // A numeric string is converted to a Long and goes through the Number branch.
            v.toLongOrNull()?.let { return toMs(it) }
            // Tries an ISO instant ending in Z, then an ISO time with an offset, then a
            // space-separated local date-time read as UTC. If all three fail, the result is 0.
            return runCatching { Instant.parse(v).toEpochMilli() }.getOrElse {
                runCatching { OffsetDateTime.parse(v).toInstant().toEpochMilli() }.getOrElse {
                    runCatching { Instant.parse(v.replace(' ', 'T') + "Z").toEpochMilli() }.getOrElse { 0 }
                }
            }
        }
        return 0
    }

    /** Z JSON udělá jen kostru (klíče + typy) – žádné hodnoty. Časy/konce nechá vidět, aby šlo dohledat datum. */
    private fun shape(v: Any?, key: String): Any = when (v) {
        is JSONObject -> JSONObject().also { o -> for (k in v.keys()) o.put(k, shape(v.opt(k), k)) }
        is JSONArray -> JSONArray().apply { put("len=${v.length()}"); if (v.length() > 0) put(shape(v.opt(0), key)) }
        else -> if (Regex("contest|end|start|time", RegexOption.IGNORE_CASE).containsMatchIn(key)) (v ?: "null") else (v?.javaClass?.simpleName ?: "null")
    }
}
