/*
 * Hosts the whole app in one Activity whose only content is a ScrollView, rebuilt from the current
 * Page value each time draw runs. Navigation goes through go, which releases the player when
 * leaving a meeting, sets page, draws, and keeps the API 33+ back callback in step. During draw,
 * pages register the live views they show (timer, level bar, player bar, template status, back
 * guard), and a 500 ms ticker updates those views in place. Recording, audio and template import,
 * and export all start here. Picker and save results come back through onActivityResult, matched
 * by the request codes in the companion object.
 */
package com.c520.meetingnotes

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.io.File
import java.io.IOException

/**
 * 單一 Activity。目前頁面存在 page 一個欄位，換頁時整個重畫。
 */
class MainActivity : Activity() {

    /**
     * Each page value carries everything needed to rebuild it. Because the variants are data
     * classes and objects, equality compares fields, which render and updateBack rely on.
     */
    sealed interface Page {
        data object Home : Page
        /**
         * tab defaults to 0, so backing out of MinutesEdit lands on the first tab.
         */
        data class Detail(val id: String, val tab: Int = 0) : Page
        data object Config : Page
        /**
         * @param original 原本這筆叫什麼；改名做存檔就靠它找到原檔。
         *   null 是新增，不是「沒有」。
         */
        data class TemplateEdit(val original: String?, val name: String, val spec: String) : Page

        /** 編輯會議記錄的草稿頁。 */
        data class MinutesEdit(
            val id: String,
            val draft: Minutes,
            val find: String = "",
            val replacement: String = "",
            val undo: Replaced? = null,
        ) : Page
    }

    internal lateinit var ui: Ui
    /**
     * Only go, redraw and gone change page, so every page switch passes through one of them.
     */
    internal var page: Page = Page.Home
        private set

    private lateinit var scroll: ScrollView

    // 即時顯示。畫面重畫時換掉這幾個 view，計時器才知道往哪裡寫。
    internal var liveTimer: TextView? = null
    /**
     * The ticker sets this view's scaleX to the recorder level and sets it to 0 while paused.
     */
    internal var liveLevel: View? = null

    // 播放列。面板會重畫，元件跟著換，所以這裡只存最新的。
    // 播放器離開會議頁時才放掉。
    internal var playerViews: PlayerViews? = null
    /**
     * Created on first access. Its state callback refreshes the player bar and the keep-screen-on
     * flag.
     */
    internal val player by lazy { MeetingPlayer(this) { onPlayerState() } }

    /**
     * Runs the ticker and the posted scroll restore on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the exported bytes between saveFile and the REQ_SAVE result. The result handler clears
     * it whether or not the save succeeds.
     */
    private var pendingSave: ByteArray? = null

    // 資料有變動時重畫，並保留捲動位置。
    private val onChange: () -> Unit = { render(true) }

    // 範本匯入的狀態列；每次重畫清掉，由頁面重新指定。
    internal var templateStatus: TextView? = null

    // Android 12 以下的返回鍵走這裡，13 以上走 OnBackInvokedCallback。
    @Deprecated("Android 12 用的返回鍵；13 以上走 OnBackInvokedCallback")
    @Suppress("Deprecation")
    override fun onBackPressed() {
        // Outside Home, back() picks the target or defers to a page's guard. At Home, the system
        // closes the Activity.
        if (page != Page.Home) back() else super.onBackPressed()
    }

    // API 33 以上、不在首頁時註冊的返回回呼；首頁交回系統處理。
    private var backCallback: OnBackInvokedCallback? = null

    // 頁面可以設定它來攔截返回；沒有時為 null，每次重畫都會清掉。
    internal var backGuard: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Store must be ready before render, because draw reads meetings from it.
        Store.init(this)
        Pipeline.kick(this)
        ExportProvider.cleanup(this)
        // ui must be assigned before paintWindow and render, which both resolve colours and views
        // through it.
        ui = Ui(this)

        scroll = ScrollView(this).apply { isFillViewport = true }
        val root = FrameLayout(this).apply {
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
            // 鍵盤能從畫面底下推上來，系統列要從兩側/上下一起讓。
            setOnApplyWindowInsetsListener { v, i ->
                val bars = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                // Padding the root by bars plus keyboard shrinks the scroll area above the
                // keyboard. Returning CONSUMED stops children from applying the same insets again.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsets.CONSUMED
            }
        }
        setContentView(root)
        paintWindow()

        render()
        // Only on a fresh start, so recreating the Activity does not import the same shared file
        // twice.
        if (savedInstanceState == null) handleShare(intent)
    }

    // 設定改變（例如深淺色）時自己重畫；輸入框與開關的內容先記下，重畫後再還原。
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paintWindow()
        // Each entry is a String for an EditText or a Boolean for a switch. The cast cannot fail,
        // because inputs returns only those two kinds.
        val typed = inputs(scroll).map { (it as? EditText)?.text?.toString() ?: (it as CompoundButton).isChecked }
        // Calls draw directly rather than render, so editable pages are also rebuilt with the new
        // colours.
        draw(keepScroll = true)
        val fields = inputs(scroll)
        // Values are restored by position, so a page that draws a different number of fields gets
        // none back. For example, three typed values are not spread over four new fields.
        if (fields.size == typed.size) {
            fields.zip(typed).forEach { (v, s) ->
                when (v) {
                    is EditText -> (s as? String)?.let(v::setText)
                    is CompoundButton -> (s as? Boolean)?.let(v::setChecked)
                }
            }
        }
    }

    // 視窗、捲動區和導覽列都塗成 canvas 色。
    private fun paintWindow() {
        // Called again on configuration change, because the colour resolves against the current
        // resources.
        val bg = ui.col(R.color.canvas)
        window.setBackgroundDrawable(ColorDrawable(bg))
        scroll.setBackgroundColor(bg)
        window.navigationBarColor = bg
        // The mask always covers both flags, so a dark theme clears both and a light one sets
        // both.
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        window.insetsController?.setSystemBarsAppearance(
            // 底色淺時系統列要換深色圖標才看得見
            if (resources.getBoolean(R.bool.light_bars)) lightBars else 0,
            lightBars,
        )
    }

    // 依畫面順序收集所有輸入框與開關。
    private fun inputs(v: View): List<View> = when {
        v is EditText || v is CompoundButton -> listOf(v)
        // Depth-first in child order, which matches the on-screen order that
        // onConfigurationChanged pairs values by.
        v is ViewGroup -> (0 until v.childCount).flatMap { inputs(v.getChildAt(it)) }
        else -> emptyList()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A share that arrives while the Activity is already running comes in here.
        handleShare(intent)
    }

    override fun onStart() {
        super.onStart()
        // Subscribed and ticking only between onStart and onStop; onStop undoes both.
        Events.add(onChange)
        main.post(ticker)
        // 回前台時重畫一次。
        render(true)
    }

    override fun onStop() {
        Events.remove(onChange)
        main.removeCallbacks(ticker)
        // Playback pauses when the Activity is no longer visible.
        player.pause()
        super.onStop()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    /**
     * 換頁。離開會議頁（或換到另一筆會議）時放掉播放器。
     */
    internal fun go(p: Page) {
        (page as? Page.Detail)?.let { was ->
            if (p !is Page.Detail || p.id != was.id) {
                // Switching tabs within the same meeting keeps playback. Leaving it, or opening
                // another meeting, releases the player first.
                player.release()
                // Clears the keep-screen-on flag now that playback has stopped.
                onPlayerState()
            }
        }
        page = p
        render()
        // Runs after render because draw may already have replaced page with Home through gone.
        updateBack()
    }

    internal fun render(keepScroll: Boolean = false) {
        // 可編輯頁（設定/範本/記錄編輯）已經畫好時，保留捲動的重畫一律略過，免得蓋掉正在輸入的內容。
        val editable = page == Page.Config || page is Page.TemplateEdit || page is Page.MinutesEdit
        // Only keepScroll calls (data events, onStart) are skipped. go always draws because it
        // passes keepScroll as false.
        if (keepScroll && editable && scroll.childCount > 0) return
        draw(keepScroll)
    }

    /** 換頁並保留捲動位置。 */
    internal fun redraw(p: Page) {
        // Unlike go, this bypasses render's skip and leaves the player and the back callback
        // untouched.
        page = p
        draw(keepScroll = true)
    }

    private fun draw(keepScroll: Boolean) {
        // Read before removeAllViews, which would reset the scroll position.
        val y = if (keepScroll) scroll.scrollY else 0
        // Cleared so views from the old content stop receiving ticker updates. The page being
        // drawn registers fresh ones.
        liveTimer = null
        liveLevel = null
        playerViews = null
        templateStatus = null
        backGuard = null
        // A local copy so the when branches can smart-cast; page is a mutable property.
        val renderedPage = page
        val content = when (renderedPage) {
            is Page.Home -> homePage()
            is Page.Detail -> Store.get(renderedPage.id)?.let { detailPage(it, renderedPage.tab) } ?: gone()
            is Page.Config -> settingsPage()
            is Page.TemplateEdit -> templatePage(renderedPage)
            is Page.MinutesEdit -> Store.get(renderedPage.id)?.let { m -> m.minutes?.let { minutesEditPage(m, it, renderedPage) } }
                ?: gone()
        }
        scroll.removeAllViews()
        scroll.addView(content)
        // The new content is not laid out yet, so a target like y = 600 only applies after a post.
        // Zero is set at once.
        if (y > 0) scroll.post { scroll.scrollTo(0, y) } else scroll.scrollTo(0, 0)
    }

    // 那筆會議已經不在（或沒有記錄可改）時退回首頁。
    private fun gone(): View {
        // Sets page directly rather than through go, because this runs in the middle of draw.
        page = Page.Home
        updateBack()
        return homePage()
    }

    // === 返回 ===
    private fun backTarget(): Page = when (val p = page) {
        is Page.TemplateEdit -> Page.Config
        is Page.MinutesEdit -> Page.Detail(p.id)
        else -> Page.Home
    }

    private fun back() {
        // A registered guard takes over completely. To leave the page, the guard itself must
        // navigate.
        backGuard?.let { guard -> guard(); return }
        go(backTarget())
    }

    /**
     * 依目前頁面註冊或登出返回回呼。
     */
    private fun updateBack() {
        // Below 33, onBackPressed handles this instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val home = page == Page.Home
        val cb = backCallback
        when {
            // At most one callback is registered. Moving between two non-Home pages keeps the
            // existing one.
            !home && cb == null -> {
                val new = OnBackInvokedCallback { back() }
                onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new)
                backCallback = new
            }
            home && cb != null -> {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(cb)
                backCallback = null
            }
        }
    }

    // === 計時器 ====
    // 每 500ms 只更新這幾個 view，不重畫整頁。
    private val ticker = object : Runnable {
        override fun run() {
            val s = RecorderService.status
            // Each view is null when the current page does not show it, and the safe call then
            // does nothing.
            liveTimer?.text = clock(s.elapsedMs)
            // 暫停時音量條歸零。
            liveLevel?.scaleX = if (s.paused) 0f else s.level
            playerViews?.let(::updatePlayer)
            // Reschedules itself and stops only through removeCallbacks in onStop.
            main.postDelayed(this, 500)
        }
    }

    // === 播放器 ===

    private fun onPlayerState() {
        playerViews?.let(::updatePlayer)
        // The screen stays on only while audio is playing.
        if (player.playing) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun updatePlayer(v: PlayerViews) {
        val pos = player.positionMs
        v.time.text = "${clock(pos)} / ${clock(player.totalMs)}"
        // A non-null seek bar tag leaves its progress alone. Progress counts whole seconds, so 61
        // 500 ms gives 61.
        if (v.seek.tag == null) v.seek.progress = (pos / 1000).toInt()
        v.seek.stateDescription = clock(pos)
        val shown = if (player.playing) "暫停" else "播放"
        // Comparing first avoids setting the same text on every tick.
        if (v.toggle.text != shown) v.toggle.text = shown

        // When stopped at position 0, cur is null and no row is highlighted. Otherwise the row
        // whose key equals currentIndex lights up.
        val cur = if (player.playing || pos > 0) player.currentIndex else null
        v.rows.forEach { (i, row) ->
            val on = i == cur
            // Background is swapped only when the state flips, not on every tick.
            if (row.isActivated != on) {
                row.isActivated = on
                // 換上對應狀態的背景
                row.background = ui.rowBackground(on)
            }
        }
    }

    /**
     * The newest player bar views that a page registered. The rows map is keyed by the index
     * compared with currentIndex.
     */
    class PlayerViews(
        val toggle: Button,
        val time: TextView,
        val seek: SeekBar,
        val rows: Map<Int, View>,
    )

    // === 錄音 ===

    internal fun startRecording() {
        /**
         * Only permissions not yet granted are requested. For example, on 33+ with the microphone
         * granted but notifications not, only POST_NOTIFICATIONS is asked for, and recording waits
         * for the result.
         */
        val need = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // 通知權限是 13 才有的。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (need.isEmpty()) RecorderService.start(this) else requestPermissions(need.toTypedArray(), REQ_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for REQ_NOTIFY stop here and are not acted on.
        if (requestCode != REQ_PERMISSIONS) return
        // 麥克風是硬需求；通知只是體驗。沒有麥克風就不能錄，但沒有通知還是可以。
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Starts whether or not notifications were granted.
            RecorderService.start(this)
            return
        }
        // 沒給麥克風就帶去系統設定頁。
        ui.confirm("需要麥克風權限", "請到系統設定允許「麥克風」，才能錄音。", "開啟設定", false) {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }
    }

    // === 匯入 ===

    internal fun pickAudio() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
        // runCatching turns a missing document picker into a message instead of a crash.
        runCatching { startActivityForResult(i, REQ_PICK_AUDIO) }
            .onFailure { message("找不到檔案選擇器", "這支手機沒有可以選檔案的 App。") }
    }

    /**
     * 從別的 app「分享」進來的音訊。EXTRA_STREAM 的 Uri 直接交給匯入。
     */
    private fun handleShare(i: Intent?) {
        if (i?.action != Intent.ACTION_SEND) return
        // Anything other than audio is ignored.
        if (i.type?.startsWith("audio/") != true) return
        // API 33 added the typed getter; older versions use the untyped one.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("Deprecation") i.getParcelableExtra(Intent.EXTRA_STREAM)
        uri?.let(::startImport)
    }

    /** 匯入交給 ImportService，畫面回到首頁看進度。 */
    internal fun startImport(uri: Uri) {
        // Only one import runs at a time.
        if (ImportService.status.running) {
            message("已有匯入在進行中", "等目前這個檔案匯入完再試。")
            return
        }
        // 13 以上順便要通知權限；不論結果都繼續匯入。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)

        // The previous error is cleared before the new import starts.
        ImportService.clearError()
        ImportService.start(this, uri)
        go(Page.Home)
    }

    // === 範本 ===

    /**
     * 選一個範本文件（docx、doc 或純文字）。
     */
    internal fun pickTemplate() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*") // 本機 provider 對 docx 有時給 octet-stream，收寬一點
            .putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(Export.Format.DOCX.mime, "application/msword", "text/*", "application/octet-stream"),
            )
        runCatching { startActivityForResult(i, REQ_PICK_TEMPLATE) }
            .onFailure { message("找不到檔案選擇器", "這支手機沒有可以選檔案的 App。") }
    }

    private fun importTemplate(uri: Uri) {
        // Settings are read here and captured by the worker thread.
        val s = Settings(this)
        setTemplateStatus("讀取中…")
        // Reading and converting run off the main thread. Every view update goes back through
        // runOnUiThread.
        Thread {
            runCatching {
                val (name, text) = TemplateImport.read(this, uri)
                // 已經是範本格式就不動文字，不必經 LLM
                if (Templates.parse(text).errors.isEmpty()) return@runCatching Template(name.substringBeforeLast('.'), text.trim())

                // require throws IllegalArgumentException, and errorText shows its message as-is.
                require(s.summarizeReady) { "要先設定 ${s.llmProvider.label} 的金鑰，才能把文件整理成範本" }
                runOnUiThread { setTemplateStatus("${s.llmProvider.label} 整理範本中…") }
                Api.convertTemplate(s, text)
            }.onSuccess { t ->
                runOnUiThread {
                    setTemplateStatus("")
                    // 進編輯頁，先給一個不撞名的預設名稱
                    val taken = s.templates.map { it.name }.toSet()
                    // Names are cut to 18 characters. If "Weekly" and "Weekly 2" are taken, the
                    // loop ends at "Weekly 3".
                    val base = t.name.take(18).ifBlank { "匯入的範本" }
                    var name = base
                    var n = 2
                    while (name in taken) {
                        name = "$base $n"
                        n++
                    }
                    // original is null, so the edit page treats this as a new template.
                    go(Page.TemplateEdit(null, name, t.spec))
                }
            }.onFailure { e ->
                runOnUiThread { setTemplateStatus(errorText(e), error = true) }
            }
        }.start()
    }

    private fun setTemplateStatus(text: String, error: Boolean = false) {
        // If the current page shows no status line, the update is dropped.
        templateStatus?.run {
            setText(text)
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            setTextColor(ui.col(if (error) R.color.danger else R.color.ink_muted))
        }
    }

    // === 匯出 ===

    internal fun export(m: Meeting, f: Export.Format, withTranscript: Boolean, share: Boolean) {
        // Captured for the worker thread instead of the Activity.
        val app = applicationContext
        Thread {
            runCatching { Export.bytes(app, m, f, withTranscript) }
                .onSuccess { b ->
                    runOnUiThread {
                        val name = Export.fileName(m, f)
                        // Export names come from Export.fileName. Sharing or saving happens on the
                        // main thread.
                        if (share) shareFile(name, f, b) else saveFile(name, f, b)
                    }
                }
                .onFailure { e -> runOnUiThread { message("匯出失敗", errorText(e)) } }
        }.start()
    }

    private fun shareFile(name: String, f: Export.Format, b: ByteArray) {
        // The subject is the file name without its extension.
        val subject = name.substringBeforeLast('.')
        // 純文字直接放進 EXTRA_TEXT，不必寫檔。
        if (f == Export.Format.TEXT) {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, String(b, Charsets.UTF_8))
            // startActivity returns Unit, so this return also ends the text branch.
            return startActivity(Intent.createChooser(i, "分享"))
        }
        // Export files go into the directory that ExportProvider.cleanup clears on each onCreate.
        val dir = ExportProvider.dir(this).apply { mkdirs() }
        // A file with the same name is overwritten.
        File(dir, name).writeBytes(b)
        val uri = ExportProvider.uri(name)
        val i = Intent(Intent.ACTION_SEND)
            .setType(f.mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // 收件端靠 ClipData 拿臨時授權。
        i.clipData = ClipData.newRawUri(name, uri)
        startActivity(Intent.createChooser(i, "分享 ${f.label}"))
    }

    private fun saveFile(name: String, f: Export.Format, b: ByteArray) {
        // Kept until onActivityResult receives REQ_SAVE.
        pendingSave = b
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(f.mime)
            .putExtra(Intent.EXTRA_TITLE, name)
        runCatching { startActivityForResult(i, REQ_SAVE) }
            .onFailure { message("找不到檔案選擇器", "這支手機沒有可以存檔的 App。") }
    }

    @Deprecated("沒有 AndroidX 的 Activity Result API，用平台原生的回呼")
    @Suppress("Deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        when (requestCode) {
            REQ_PICK_AUDIO -> if (resultCode == RESULT_OK && uri != null) startImport(uri)
            REQ_PICK_TEMPLATE -> if (resultCode == RESULT_OK && uri != null) importTemplate(uri)
            REQ_SAVE -> {
                val b = pendingSave
                // Cleared before checking the result, so a cancelled save does not keep the bytes.
                pendingSave = null
                if (resultCode == RESULT_OK && uri != null && b != null) {
                    // 使用者選的位置可能寫不進去，不能讓它殺掉 app
                    runCatching {
                        (contentResolver.openOutputStream(uri, "wt") ?: throw IOException("無法寫入")).use { it.write(b) }
                    }
                        .onSuccess { message("已儲存", "檔案存好了，可以在「檔案」App 找到。") }
                        .onFailure { message("儲存失敗", "寫不進選的位置，請換個資料夾再試。") }
                }
            }
        }
    }

    // === 對話方塊 ===

    internal fun message(heading: String, text: String) {
        // Shows the text as muted body text in a dialog with no action.
        ui.dialog(heading, listOf(ui.body(text, R.color.ink_muted)), null)
    }

    /**
     * 把丟出來的東西寫成使用者看得懂的話。
     */
    internal fun errorText(e: Throwable): String = when (e) {
        is ApiException -> e.message ?: ""
        is IllegalArgumentException -> e.message ?: "格式不對"
        is IOException -> "讀寫檔案失敗（${e.javaClass.simpleName}）"
        else -> "發生錯誤（${e.javaClass.simpleName}）"
    }

    /**
     * Returns "?" when the lookup fails or versionName is null.
     */
    internal fun appVersion(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"

    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which request a result
     * belongs to.
     */
    companion object {
        private const val REQ_PERMISSIONS = 1
        private const val REQ_NOTIFY = 2
        private const val REQ_PICK_AUDIO = 3
        private const val REQ_PICK_TEMPLATE = 4
        private const val REQ_SAVE = 5
    }
}
