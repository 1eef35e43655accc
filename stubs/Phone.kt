/*
 * Stand-in for the phone (not a test): run by Robolectric, it starts MainActivity and plays the
 * phone's part, then reads steps from the file named by -Dsteps and prints the screen after each:
 *   tap TEXT · type LABEL=TEXT (\n for a new line) · back · wait SECONDS · pick FILE · share FILE · mic FILE ·
 *   night on|off · fail CODE [TIMES] · shot FILE.png
 * It answers the pickers and the save dialog (pick), shares audio into the app (share), grants the
 * permissions asked for, starts the services the app asks for, prints what the app opens, shares and
 * notifies or toasts (tap also takes a notification's action), switches the light or dark theme (night), stands in for the microphone and the media
 * player and decoder (Media.kt) and starts the AI stand-in, whose key is [AI_KEY]
 * (fail: its next answers are that HTTP error).
 * Start: mvn -q test -Dtest=Phone -Dsteps=FILE. Tests reuse its screen helpers.
 */
package com.c520.meetingnotes

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class Phone {
    @Test
    fun run() {
        val steps = File(requireNotNull(System.getProperty("steps")) { "-Dsteps=FILE" }).readLines()
        val ai = AiServer(AI_KEY).start()
        val screen = Screen(start())
        println(screen.text())
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("\n> $line")
            val (cmd, arg) = (line.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
            when (cmd) {
                "tap" -> screen.tap(arg)
                "type" -> arg.split('=', limit = 2).let { screen.type(it[0], it.getOrElse(1) { "" }.replace("\\n", "\n")) }
                "back" -> screen.back()
                "wait" -> screen.pass((arg.toDouble() * 1000).toLong())
                "pick" -> screen.pick(File(arg))
                "share" -> screen.share(File(arg))
                "mic" -> Microphone.hear(File(arg))
                "night" -> screen.night(arg == "on")
                "fail" -> arg.split(' ').let { ai.failNext(it[0].toInt(), it.getOrElse(1) { "1" }.toInt()) }
                "shot" -> screen.shot(File(arg))
                else -> error("不認得的步驟：$line")
            }
            screen.idle()
            screen.opened().forEach(::println)
            println(screen.text())
        }
        ai.stop()
    }
}

/** The key that the AI stand-in takes for every provider. */
const val AI_KEY = "test-key"

/** 手機的螢幕大小。 */
const val PHONE_SCREEN = "w411dp-h891dp-port-xhdpi"

/** Starts the app as the launcher does. */
fun start(): ActivityController<MainActivity> {
    // 播放器：每個檔案的長度從它的音訊資料算；和手機一樣，沒有的檔案 setDataSource 就丟 IOException。
    ShadowMediaPlayer.setMediaInfoProvider { ds ->
        val f = File(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String)
        if (!f.exists()) throw java.io.FileNotFoundException(f.path)
        ShadowMediaPlayer.MediaInfo(audioMs(f).toInt(), 0)
    }
    Robolectric.setupContentProvider(PhoneFiles::class.java, PhoneFiles.AUTHORITY)
    // A cold start: Store reads the meetings from disk again, as in a new process.
    Store::class.java.getDeclaredField("root").apply { isAccessible = true }.set(Store, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** 音檔長度：WAV 從檔頭後的資料算；壓過的檔是編碼器原樣送出的 16 kHz PCM。 */
fun audioMs(f: File): Long = Wav.durationMs(f.length() - if (f.name.endsWith(".wav")) Wav.HEADER_SIZE else 0)

/** What a person sees and does on the phone's screen. */
class Screen(val app: ActivityController<MainActivity>) {
    val activity: MainActivity get() = app.get()

    /** The picker or save dialog the app opened and `pick` has not answered yet. */
    private var asked: Intent? = null

    /** What the app opened, notified or toasted since the last look: pickers wait for [pick], the rest is printed. */
    fun opened(): List<String> = notes() + toasts() + generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.map { i ->
        val sent = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        when {
            i.action == Intent.ACTION_OPEN_DOCUMENT || i.action == Intent.ACTION_CREATE_DOCUMENT -> {
                asked = i
                "（開啟選檔畫面：${i.action!!.substringAfterLast('.')} ${i.type} ${i.getStringExtra(Intent.EXTRA_TITLE) ?: ""}）"
            }
            sent == null -> "（開啟：${i.action} ${i.data ?: ""}）"
            else -> "（分享「${i.getStringExtra(Intent.EXTRA_TITLE)}」：主旨 ${sent.getStringExtra(Intent.EXTRA_SUBJECT)}，" +
                "類型 ${sent.type}）\n" + (sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { u ->
                    activity.contentResolver.query(u, null, null, null, null)!!.use { c ->
                        c.moveToFirst()
                        "$u：${c.getString(0)}，${c.getLong(1)} bytes"
                    }
                } ?: sent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }.toList()

    /** Answers the open picker or save dialog with [file]. */
    fun pick(file: File) {
        opened()
        val i = asked ?: error("沒有開著的選檔畫面")
        asked = null
        val uri = if (i.action == Intent.ACTION_OPEN_DOCUMENT) PhoneFiles.uri(activity, file.absoluteFile)
            else Uri.fromFile(file.absoluteFile).also { u ->
                // 存檔畫面：寫進選的檔案。
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(u) { file.outputStream() }
            }
        shadowOf(activity).receiveResult(i, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Another app shares [file] into this one as audio. */
    fun share(file: File) {
        app.newIntent(Intent(Intent.ACTION_SEND).setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, PhoneFiles.uri(activity, file.absoluteFile)))
    }

    /** How the user answers a permission request. */
    var allow = true
    private var answered: Any? = null
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** The system's part: answers permission requests, starts the services asked for and hands on their intents. */
    private fun serve() {
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { r ->
            answered = r
            if (allow) shadowOf(activity.application).grantPermissions(*r.requestedPermissions)
            // 和系統一樣經由 Activity 送回結果，這樣它才知道這次要求結束了，下一次要求不會被直接拒絕。
            val results = IntArray(r.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        }
        generateSequence { shadowOf(activity.application).nextStartedService }.forEach { i ->
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            val c = services.getOrPut(cls) { Robolectric.buildService(cls, i).create() }
            c.get().onStartCommand(i, 0, ++startId)
        }
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
    private var noted = setOf<String>()

    private var toasted = 0

    private fun toasts(): List<String> = ShadowToast.shownToastCount().let { n ->
        if (n == toasted) emptyList() else listOf("（提示：${ShadowToast.getTextOfLatestToast()}）").also { toasted = n }
    }

    /** The phone's dark theme switched [on] or off: the activity gets the new configuration. */
    fun night(on: Boolean) {
        RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
        app.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
    }

    /** Notifications that are new or changed since the last look. */
    private fun notes(): List<String> {
        val now = notifications.map { n ->
            "（通知：${n.extras.getCharSequence(Notification.EXTRA_TITLE)}｜${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" } + "）"
        }
        return (now - noted).also { noted = now.toSet() }
    }

    /** The dialog on top, if one is open. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Runs what the main thread has due now. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        serve()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets time pass: background threads run for real while the main looper keeps pace. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            serve()
            left -= step
        }
    }

    private fun roots(): List<View> =
        listOfNotNull(dialog?.window?.decorView, activity.window.decorView)

    private fun shown(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    private fun clickable(v: View?): View? = when {
        v == null -> null
        v.isClickable && v.isEnabled -> v
        else -> clickable(v.parent as? View)
    }

    /** Taps the first shown view (the dialog first) whose text or description is [label], else that notification action. */
    fun tap(label: String) {
        // 不斷行空格（例如「0.9 MB」）看起來就是空格
        val hits = roots().flatMap(::shown).filter {
            listOf(it.contentDescription, (it as? TextView)?.text).any { t -> t?.toString()?.replace('\u00A0', ' ') == label.replace('\u00A0', ' ') }
        }
        hits.firstNotNullOfOrNull(::clickable)?.performClick() ?: act(label)
    }

    /** Taps the notifications' action [label]. */
    fun act(label: String) = notifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == label }
        ?.actionIntent?.send() ?: error("畫面上沒有可以按的「$label」")

    /** Types into the field whose label or hint is [label]. */
    fun type(label: String, text: String) {
        val views = roots().flatMap(::shown)
        val f = views.filterIsInstance<EditText>().firstOrNull { e ->
            e.hint?.toString() == label ||
                views.any { it is TextView && it.labelFor == e.id && e.id != View.NO_ID && it.text.toString() == label }
        } ?: error("畫面上沒有「$label」欄")
        f.setText(text)
    }

    /** The back key: closes the dialog on top, else goes to the activity. */
    @Suppress("DEPRECATION")
    fun back() {
        dialog?.let { it.onBackPressed(); return }
        activity.onBackPressed()
    }

    /** The screen as text: every shown text in order, fields as [label: text], then the dialog. */
    fun text(): String {
        fun lines(root: View) = shown(root).mapNotNull { v ->
            when (v) {
                is EditText -> "[${v.hint ?: ""}: ${v.text}]"
                is CompoundButton -> "[${if (v.isChecked) "x" else " "}] ${v.text}"
                is TextView -> v.text.toString().takeIf { it.isNotBlank() }?.let { if (v.isClickable) "[$it]" else it }
                else -> v.contentDescription?.takeIf { v.isClickable }?.let { "[$it]" }
            }
        }
        val page = lines(activity.window.decorView).joinToString("\n")
        return dialog?.let { d -> "$page\n── 對話框 ──\n" + lines(d.window!!.decorView).joinToString("\n") } ?: page
    }

    /** Saves what the screen shows as a PNG. */
    fun shot(file: File) {
        val m = activity.resources.displayMetrics
        val bmp = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        draw(activity.window.decorView, c, m.widthPixels, m.heightPixels, exact = true)
        dialog?.window?.decorView?.let { d ->
            c.drawColor(Color.argb(110, 0, 0, 0))
            val w = (m.widthPixels * 0.88f).toInt()
            c.save()
            c.translate((m.widthPixels - w) / 2f, m.heightPixels / 4f)
            draw(d, c, w, m.heightPixels, exact = false)
            c.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("（畫面存到 $file）")
    }

    private fun draw(v: View, c: Canvas, w: Int, h: Int, exact: Boolean) {
        val mode = if (exact) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, mode))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        v.draw(c)
    }
}
