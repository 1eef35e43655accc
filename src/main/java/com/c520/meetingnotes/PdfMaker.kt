/*
 * Renders a list of export blocks into a multi-page A4 PDF and returns the file's bytes. render
 * walks the blocks once and sends each one to para or table. Both lay text out through a Pen, draw
 * it at the shared cursor y and move y down, calling newPage when the next line would pass the
 * bottom margin. page, open, pageNo and y are mutable state that these methods share, and the
 * PdfDocument is closed when render ends, so each instance renders only once.
 */
package com.c520.meetingnotes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

/**
 * PDF のレンダラ。Export の [Export.Block] 列を A4・複数ページの [PdfDocument] に流し込む。
 * 寸法は pt: A4 595×842.
 */
internal class PdfMaker(private val pal: Export.Palette) {

    private val title = Pen(Export.Type.TITLE, pal.ink)
    private val heading = Pen(Export.Type.HEADING, pal.ink)
    private val body = Pen(Export.Type.BODY, pal.ink)
    private val label = Pen(Export.Type.LABEL, pal.ink)
    /**
     * Same size as body text but in the muted colour; it is used for list numbers and bullets.
     */
    private val number = Pen(Export.Type.BODY, pal.muted)
    private val small = Pen(Export.Type.SMALL, pal.muted)

    private val rulePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.6f
        color = pal.rule
    }
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = pal.fill
    }

    private val doc = PdfDocument()
    private val pageW = 595f
    private val pageH = 842f
    private val m = 48f       // 余白
    private val pad = 4f      // 表セルの内側余白
    /**
     * With the 48pt margin, the text column is 595 - 96 = 499pt wide and text stops at y = 842 -
     * 48 = 794.
     */
    private val width = pageW - 2 * m
    private val bottom = pageH - m

    /**
     * True while a page has been started but not finished. newPage and the finally block both
     * check it, so each page is finished exactly once.
     */
    private var open = false
    private lateinit var page: PdfDocument.Page
    private var pageNo = 0
    private var y = 0f

    fun render(blocks: List<Export.Block>): ByteArray {
        try {
            newPage()
            for (block in blocks) {
                when (block) {
                    is Export.Block.Title -> para(block.text, title, after = 4f)
                    is Export.Block.Note -> para(block.text, small, after = 10f)
                    is Export.Block.Heading -> para(
                        block.text, heading, before = 10f, after = 4f,
                        keepWithNext = body.lineH * 2
                    )
                    is Export.Block.Para -> para(block.text, body, after = 6f)
                    is Export.Block.Items -> block.items.forEachIndexed { i, text ->
                        para(text, body, after = 2f, mark = "${i + 1}.", markPen = number, indent = 18f)
                    }
                    is Export.Block.Topics -> block.topics.forEachIndexed { i, (heading, body) ->
                        para("${i + 1}. $heading", label, before = 6f, after = 2f,
                            keepWithNext = this.body.lineH)
                        for ((isItem, text) in Export.topicLines(body)) {
                            if (isItem) {
                                para(text, this.body, after = 2f, mark = "・",
                                    markPen = number, indent = 18f)
                            } else {
                                para(text, this.body, after = 4f)
                            }
                        }
                    }
                    is Export.Block.Lines -> block.lines.forEach { (mark, text) ->
                        para(text, body, after = 2f, mark = mark, markPen = small, indent = 48f)
                    }
                    is Export.Block.Table -> table(
                        block.header, block.rows,
                        widths = List(block.header.size) { width / block.header.size },
                        labeled = false
                    )
                    is Export.Block.Fields -> table(
                        null, block.pairs.map { (k, v) -> listOf(k, v) },
                        widths = listOf(width * 0.28f, width * 0.72f), labeled = true
                    )
                }
            }
            // The last page must be finished before writeTo. Clearing open afterwards stops the
            // finally block from finishing it a second time.
            doc.finishPage(page)
            open = false
            val out = ByteArrayOutputStream()
            doc.writeTo(out)
            return out.toByteArray()
        } finally {
            // 途中で例外が出ても開いたままの Page を閉じてから close する。
            // 正常終了時は open=false なので二重に閉じない
            if (open) runCatching { doc.finishPage(page) }
            doc.close()
        }
    }

    private fun newPage() {
        // 開いている Page があれば先に閉じる
        if (open) doc.finishPage(page)
        pageNo++
        page = doc.startPage(PdfDocument.PageInfo.Builder(pageW.toInt(), pageH.toInt(), pageNo).create())
        open = true
        page.canvas.drawColor(pal.paper)  // 紙面色を全ページに
        y = m
        val marker = "— $pageNo —"
        // The "— n —" marker is centred in the bottom margin at y = 842 - 24 = 818, below bottom
        // (794), so body text never overlaps it.
        page.canvas.drawText(marker, (pageW - small.paint.measureText(marker)) / 2, pageH - m / 2, small.paint)
    }

    /**
     * 段落(または箇条書き1項目)を折り返して描く。1行単位で進めるので、
     * 改ページや次行キープを行間の途中に差し込める。
     * keepWithNext: 直後に要る高さ(この高さぶんの空きが無ければ頭から次ページへ)=見出しの孤立防止
     */
    private fun para(text: String, pen: Pen, before: Float = 0f, after: Float = 0f,
                     keepWithNext: Float = 0f, mark: String? = null,
                     markPen: Pen = pen, indent: Float = 0f) {
        val l = pen.lines(text, width - indent)
        y += before
        // The check happens after before has been added, but newPage resets y to m, so that gap is
        // dropped at the top of a new page. For a heading, keepWithNext = two body lines, so the
        // heading moves on unless it and two body lines fit.
        if (y + pen.lineH + keepWithNext > bottom) newPage()
        for (i in 0 until l.lineCount) {
            // Every later line is checked on its own, so a long paragraph is split across pages.
            if (y + pen.lineH > bottom) newPage()
            if (i == 0 && mark != null) {
                // The mark goes at the left margin on the first line only, while every wrapped
                // line is shifted right by indent.
                page.canvas.drawText(mark, m, y + pen.baseline, markPen.paint)
            }
            pen.draw(page.canvas, l, i, m + indent, y)
            y += pen.lineH
        }
        y += after
    }

    /**
     * Draws bordered cells row by row and splits a tall row across pages. The header, if there is
     * one, is laid out once and drawn again after each page break.
     */
    private fun table(header: List<String>?, rows: List<List<String>>, widths: List<Float>, labeled: Boolean) {
        if (widths.isEmpty()) return
        val lh = body.lineH

        // 見出し行は改ページのたびに先頭で繰り返す。その高さは実測で差し引く
        fun layouts(cells: List<String>, isHead: Boolean) = widths.indices.map { i ->
            val pen = if (isHead || (labeled && i == 0)) label else body
            // A missing cell becomes empty text, and cells beyond widths.size are ignored.
            pen.lines(cells.getOrElse(i) { "" }, widths[i] - 2 * pad)
        }
        // Counts the whole body lines that still fit below y after the cell padding. Near the
        // bottom this can be zero or negative.
        fun room() = ((bottom - y - 2 * pad) / lh).toInt()
        // 1行ぶんのセル群のうち、各セルの r0..r0+count 行目を描く
        fun drawRows(ls: List<StaticLayout>, r0: Int, count: Int, isHead: Boolean) {
            val canvas = page.canvas
            val blockH = count * lh + 2 * pad
            var x = m
            ls.forEachIndexed { i, l ->
                val w = widths[i]
                val pen = if (isHead || (labeled && i == 0)) label else body
                // The fill goes first so the stroked border lies on top of it.
                if (pen === label) canvas.drawRect(x, y, x + w, y + blockH, fillPaint)
                canvas.drawRect(x, y, x + w, y + blockH, rulePaint)
                // A cell with fewer lines than count stops early, but its box still uses the full
                // blockH, so the cells in a row line up.
                val end = minOf(r0 + count, l.lineCount)
                for (ln in r0 until end) {
                    pen.draw(canvas, l, ln, x + pad, y + pad + (ln - r0) * lh)
                }
                x += w
            }
            y += blockH
        }
        val headLs = header?.let { layouts(it, true) }       // 再掲のたび作らず1回
        val headRows = headLs?.maxOf { it.lineCount } ?: 0
        val headH = if (headLs != null) headRows * lh + 2 * pad else 0f
        // 見出し+本文1行を置けない残りなら、見出しから次ページへ
        if (y + headH + lh + 2 * pad > bottom) newPage()
        fun dh() = if (headLs != null) drawRows(headLs, 0, headRows, true) else Unit
        dh()

        // The number of body lines that fit on a fresh page below a repeated header.
        val maxRows = ((bottom - m - headH - 2 * pad) / lh).toInt()
        rows.forEach { row ->
            val ls = layouts(row, false)
            val rh = ls.maxOf { it.lineCount }
            var r = 0
            var cont = false
            while (r < rh) {
                val left = rh - r
                val n = room()
                // 残りに入りきらず、行全体が1ページに収まる(または1行も置けない)なら見出しを再掲して次ページへ。
                // 改ページ直後はそのまま分割して描く
                if (n < left && (left <= maxRows || n < 1) && !cont) {
                    newPage(); dh(); cont = true; continue
                }
                // Drawing at least one line guarantees progress even when room() is zero just
                // after a break.
                val count = minOf(left, n.coerceAtLeast(1))
                drawRows(ls, r, count, false)
                r += count
                cont = false
            }
        }
        // Fixed gap between the table and the next block.
        y += 10f
    }

    /** 文字種ごとの TextPaint と行高。
     *  描画は行の上端 + baseline=その行の文字ベースライン(行の上下に等余白で置く) */
    private class Pen(t: Export.Type, color: Int) {
        /**
         * Bold is weight 700 through Typeface.create(family, weight, italic).
         */
        val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = t.pt
            this.color = color
            typeface = if (t.bold) Typeface.create(Typeface.DEFAULT, 700, false)
                       else Typeface.DEFAULT
        }
        /**
         * The line pitch is the type size times its lineHeight factor, and para and table step y
         * by this amount.
         */
        val lineH: Float = t.pt * t.lineHeight
        /**
         * Centres the glyph box vertically in lineH. For example, with lineH 15, ascent -9 and
         * descent 3: (15 - 12)/2 + 9 = 10.5pt below the line top.
         */
        val baseline: Float = run {
            val fm = paint.fontMetrics          // ascent 負 / descent 正
            (lineH - (fm.descent - fm.ascent)) / 2 - fm.ascent
        }

        /**
         * The width is clamped to at least 1, so a large indent or a narrow column never gives a
         * zero or negative width. Include-pad is off so line counts match the lineH stepping.
         */
        fun lines(s: String, w: Float): StaticLayout =
            StaticLayout.Builder.obtain(s, 0, s.length, paint, w.toInt().coerceAtLeast(1))
                .setIncludePad(false)
                .setUseLineSpacingFromFallbacks(false)
                .build()

        fun draw(c: Canvas, l: StaticLayout, i: Int, x: Float, top: Float) {
            // Draws only the visible characters of line i, leaving out trailing whitespace, at the
            // layout's own left offset. The vertical position comes from the caller's top plus
            // baseline, not from the layout's own metrics.
            c.drawText(l.text, l.getLineStart(i), l.getLineVisibleEnd(i),
                x + l.getLineLeft(i), top + baseline, paint)
        }
    }
}
