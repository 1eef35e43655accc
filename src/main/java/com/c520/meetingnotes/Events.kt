/*
 * Main-thread change bus: changed() posts one callback that runs every registered listener, so
 * subscribers re-read state on the UI thread.
 */
package com.c520.meetingnotes

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * UI 端的變更總線：有會影響畫面的事發生就 post，
 * 訂閱者在主執行緒上收到通知後重讀狀態。
 */
object Events {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun add(l: () -> Unit) { listeners.add(l) }
    fun remove(l: () -> Unit) { listeners.remove(l) }

    fun changed() { main.post { listeners.forEach { it() } } }
}
