package cz.alteza.duowidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ApplicationInfo
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part of a run: what Android does for the app, and the stand-ins it talks to. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("cfg", Context.MODE_PRIVATE)

    /** Starts WorkManager's provider as Android would; with [network], a validated Wi-Fi network. */
    fun start(network: Boolean = false) {
        // These singletons outlive a test.
        for ((cls, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance",
            DuoStrings::class.java to "titlesCache")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        (DuoStrings::class.java.getDeclaredField("resCache").apply { isAccessible = true }.get(DuoStrings) as HashMap<*, *>).clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "cz.alteza.duowidget.androidx-startup")
        if (!network) return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Waits until the refresh started last has run to its end. */
    fun awaitRefresh() {
        repeat(400) {
            idle()
            val infos = work("duo_once")
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return idle()
            Thread.sleep(50)
        }
        error("refresh did not finish: ${work("duo_once")}")
    }

    /** Types [user] and [token] into the settings screen and saves; returns once the refresh has run. */
    fun save(user: String, token: String): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.user).setText(user)
        a.findViewById<EditText>(R.id.token).setText(token)
        a.findViewById<Button>(R.id.save).performClick()
        awaitRefresh()
        return a
    }

    /** Places a widget of [cls] on the home screen; the provider gets its onUpdate. */
    fun place(cls: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(cls, layout)

    fun view(widget: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)

    fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

    /** Installs the Duolingo app stand-in that the build makes (its resources and launcher). */
    fun installDuolingo() {
        val apk = File("target/duolingo.apk").absolutePath
        val info = PackageInfo().apply {
            packageName = DuoStrings.PKG
            applicationInfo = ApplicationInfo().apply { packageName = DuoStrings.PKG; sourceDir = apk; publicSourceDir = apk }
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val launcher = ComponentName(DuoStrings.PKG, "com.duolingo.app.LaunchActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Starts the web API stand-in on [data]; stop it with destroy(). */
    fun server(data: File): Process {
        val p = ProcessBuilder("python3", "stubs/duo_server.py", data.path, "target/stub").inheritIO().start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return p
            Thread.sleep(100)
        }
        p.destroy(); error("stand-in server did not start")
    }
}
