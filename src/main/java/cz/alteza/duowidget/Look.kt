package cz.alteza.duowidget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.widget.RemoteViews

// Vzhled widgetu: barvy textu a pozadí podle módu (systém/světlý/tmavý) a průhlednosti. Akcent bere ze Scheme.
object Look {
    const val KEY_MODE = "mode"
    const val KEY_TRANSP = "transparency"
    const val BG_LIGHT = 0xFFFFFFFF.toInt()
    const val BG_DARK = 0xFF131F24.toInt()
    private const val TXT_LIGHT = 0xFF3C3C3C.toInt()
    private const val SUB_LIGHT = 0x993C3C3C.toInt()                   // sekundární text, 60 %
    private const val TXT_DARK = 0xFFFFFFFF.toInt()
    private const val SUB_DARK = 0xB3FFFFFF.toInt()                    // sekundární bílá, 70 %

    fun mode(ctx: Context): String = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        .getString(KEY_MODE, "system") ?: "system"
    fun transparency(ctx: Context): Int = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        .getInt(KEY_TRANSP, 10)   // výchozí průhlednost 10 %

    private fun systemDark(ctx: Context) =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    // Pozadí: alfa podle průhlednosti (0–100 %), barva podle módu přes setColorFilter.
    fun background(ctx: Context, views: RemoteViews, bgId: Int) {
        val a = transparency(ctx).coerceIn(0, 100)
        views.setInt(bgId, "setImageAlpha", (100 - a) * 255 / 100)
        colorInt(ctx, views, bgId, "setColorFilter", BG_LIGHT, BG_DARK)
    }

    // Jako background, navíc skryje lesk.
    fun duoBackground(ctx: Context, views: RemoteViews, bgId: Int, shineId: Int) {
        val a = transparency(ctx).coerceIn(0, 100)
        views.setInt(bgId, "setImageAlpha", (100 - a) * 255 / 100)
        views.setViewVisibility(shineId, View.GONE)
        colorInt(ctx, views, bgId, "setColorFilter", BG_LIGHT, BG_DARK)
    }

    // Text v barvě akcentu aktuálního schématu.
    fun accent(ctx: Context, views: RemoteViews, vararg ids: Int) {
        val a = Scheme.current(ctx).accent
        for (id in ids) views.setTextColor(id, a)
    }

    // Tint progress baru barvou akcentu (jen Android 12+).
    fun bar(ctx: Context, views: RemoteViews, id: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(id, "setProgressTintList",
                ColorStateList.valueOf(Scheme.current(ctx).accent))
        }
    }

    // Ztmaví barvu na 55 % jasu, výsledek je neprůhledný.
    fun darken(c: Int): Int {
        val f = 0.55f
        val r = ((c shr 16 and 0xFF) * f).toInt(); val g = ((c shr 8 and 0xFF) * f).toInt(); val b = ((c and 0xFF) * f).toInt()
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // Hlavní text: grafit ve světlém módu, bílá v tmavém.
    fun text(ctx: Context, views: RemoteViews, vararg ids: Int) {
        for (id in ids) textColor(ctx, views, id, TXT_LIGHT, TXT_DARK)
    }

    // Sekundární text: poloprůhledná varianta barvy textu.
    fun subText(ctx: Context, views: RemoteViews, vararg ids: Int) {
        for (id in ids) textColor(ctx, views, id, SUB_LIGHT, SUB_DARK)
    }

    fun textColor(ctx: Context, views: RemoteViews, id: Int, light: Int, dark: Int) {
        val m = mode(ctx)
        if (m == "light") views.setTextColor(id, light)
        else if (m == "dark") views.setTextColor(id, dark)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            views.setColorStateList(id, "setTextColor", ColorStateList.valueOf(light), ColorStateList.valueOf(dark))
        else views.setTextColor(id, if (systemDark(ctx)) dark else light)   // starší Android: barva podle aktuálního systémového módu
    }

    private fun colorInt(ctx: Context, views: RemoteViews, id: Int, method: String, light: Int, dark: Int) {
        val m = mode(ctx)
        if (m == "light") views.setInt(id, method, light)
        else if (m == "dark") views.setInt(id, method, dark)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setColorInt(id, method, light, dark)
        else views.setInt(id, method, if (systemDark(ctx)) dark else light)   // starší Android: barva podle aktuálního systémového módu
    }
}
