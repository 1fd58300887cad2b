/*
 * Defines the widget color schemes, each bundling a label string, an ARGB accent color and
 * drawables for the row background, pill and done/today day markers. current() reads the saved
 * scheme name from the "cfg" preferences and maps it back to an entry.
 */
package cz.alteza.duowidget

import android.content.Context

/** Color scheme of the widgets, stored in preferences under [KEY]. */
enum class Scheme(val label: Int, val accent: Int, val rowBg: Int, val pill: Int, val dayDone: Int, val dayToday: Int) {
    /**
     * Hex literals with alpha FF exceed Int range and are Long in Kotlin, so toInt() keeps the
     * same 32 ARGB bits as a signed Int.
     */
    GREEN(R.string.col_green, 0xFF58CC02.toInt(), R.drawable.me_bg_green, R.drawable.pill_green, R.drawable.day_done_green, R.drawable.day_today_green),
    BLUE(R.string.col_blue, 0xFF1CB0F6.toInt(), R.drawable.me_bg_blue, R.drawable.pill_blue, R.drawable.day_done_blue, R.drawable.day_today_blue),
    RED(R.string.col_red, 0xFFFF4B4B.toInt(), R.drawable.me_bg_red, R.drawable.pill_red, R.drawable.day_done_red, R.drawable.day_today_red),
    PINK(R.string.col_pink, 0xFFFF7EB6.toInt(), R.drawable.me_bg_pink, R.drawable.pill_pink, R.drawable.day_done_pink, R.drawable.day_today_pink),
    PURPLE(R.string.col_purple, 0xFFCE82FF.toInt(), R.drawable.me_bg_purple, R.drawable.pill_purple, R.drawable.day_done_purple, R.drawable.day_today_purple),
    BROWN(R.string.col_brown, 0xFFA0785A.toInt(), R.drawable.me_bg_brown, R.drawable.pill_brown, R.drawable.day_done_brown, R.drawable.day_today_brown);

    companion object {
        const val KEY = "scheme"
        fun current(ctx: Context): Scheme {
            val name = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString(KEY, null)
            // Matches by enum name, so a missing key, a null or an unknown name all fall back to
            // GREEN.
            return values().firstOrNull { it.name == name } ?: GREEN
        }
    }
}
