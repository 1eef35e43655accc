/*
 * Builds the app's Android views in code, all styled from the same colour resources and dp sizes.
 * Every builder turns dp and colour ids into pixels and colours through dp() and col(). The small
 * builders (text styles, buttons, fields, layout params) are reused by the larger ones, such as
 * card, segmented and dialog. The choose and confirm helpers are built on top of dialog. The class
 * holds no state of its own beyond the Context and two cached typefaces, so the returned views are
 * independent of each other.
 */
package com.c520.meetingnotes

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.ColorRes

class Ui(private val c: Context) {
    /**
     * Converts dp to whole pixels using the display density, and the fraction is dropped: at
     * density 2.75, dp(16) gives 44.0 and dp(1) gives 2 (2.75 truncated).
     */
    fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), c.resources.displayMetrics
    ).toInt()

    fun col(id: Int) = c.getColor(id)

    /**
     * A filled rounded rectangle with a one-dp outline, used as the resting look for cards, fields
     * and secondary buttons.
     */
    fun box(fill: Int, stroke: Int, radius: Int) = GradientDrawable().apply {
        setColor(col(fill))
        setStroke(dp(1), col(stroke))
        cornerRadius = dp(radius).toFloat()
    }

    private fun solid(fill: Int, radius: Int) = GradientDrawable().apply {
        setColor(col(fill))
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Wraps any drawable so touches draw a ripple in the hairline colour over it. There is no
     * mask, so the ripple is bounded by the wrapped drawable.
     */
    fun pressable(d: Drawable): RippleDrawable = RippleDrawable(
        ColorStateList.valueOf(col(R.color.hairline)), d, null
    )

    fun text(s: CharSequence, sp: Float, @ColorRes color: Int = R.color.ink, line: Float = 1.5f) =
        TextView(c).apply {
            text = s
            textSize = sp
            setTextColor(col(color))
            isFallbackLineSpacing = false
            setLineHeight(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    sp * line,
                    c.resources.displayMetrics,
                ).toInt(),
            )
        }

    fun headline(s: CharSequence) = text(s, 22f, R.color.ink, 1.3f)
        .apply { typeface = semibold }

    fun title(s: CharSequence, @ColorRes color: Int = R.color.ink) = text(s, 17f, color, 1.4f)
        .apply { typeface = semibold }

    fun body(s: CharSequence, @ColorRes color: Int = R.color.ink) = text(s, 16f, color, 1.6f)

    fun bodySm(s: CharSequence, @ColorRes color: Int = R.color.ink_subtle) =
        text(s, 14f, color, 1.5f)

    fun caption(s: CharSequence, @ColorRes color: Int = R.color.ink_subtle) =
        text(s, 12f, color, 1.4f)

    /**
     * Uses a monospace family at weight 500, so every digit has the same width and the text does
     * not shift as a running time changes.
     */
    fun timer(s: CharSequence) = text(s, 40f, R.color.ink, 1.1f)
        .apply { typeface = Typeface.create(Typeface.MONOSPACE, 500, false) }

    fun section(s: CharSequence) = title(s)
        .apply { setPadding(0, dp(24), 0, dp(8)) }

    enum class Kind { PRIMARY, SECONDARY, DANGER, LINK }

    fun button(label: String, kind: Kind = Kind.SECONDARY, onClick: () -> Unit): Button =
        Button(c).apply {
            text = label
            isAllCaps = false
            // Removing the state list animator drops the platform's press elevation and shadow,
            // leaving only the ripple as press feedback.
            stateListAnimator = null
            typeface = medium
            textSize = 15f
            setTextColor(
                col(
                    when (kind) {
                        Kind.PRIMARY -> R.color.on_primary
                        Kind.DANGER -> R.color.danger
                        Kind.LINK -> R.color.ink_muted
                        Kind.SECONDARY -> R.color.ink
                    },
                ),
            )
            background = when (kind) {
                Kind.PRIMARY -> pressable(solid(R.color.primary, 8))
                // LINK buttons have no content layer, only the canvas shape as a mask. Nothing is
                // drawn at rest, and the ripple is clipped to that rounded shape when pressed.
                Kind.LINK -> RippleDrawable(
                    ColorStateList.valueOf(col(R.color.hairline)),
                    null,
                    solid(R.color.canvas, 8),
                )
                else -> pressable(box(R.color.surface_1, R.color.hairline, 8))
            }
            // Both the TextView and the View minimums are set, so neither measurement path can
            // shrink the button below a 48 dp touch target.
            minHeight = dp(48)
            minimumHeight = dp(48)
            minWidth = dp(64)
            minimumWidth = dp(64)
            setPadding(dp(if (kind == Kind.LINK) 12 else 20), 0, dp(if (kind == Kind.LINK) 12 else 20), 0)
            setOnClickListener { onClick() }
        }

    fun field(hint: String, lines: Int = 1, secret: Boolean = false, wrap: Boolean = lines > 1): EditText =
        EditText(c).apply {
            setHint(hint)
            // secret is checked first, so a password field stays single-line and never becomes
            // multi-line, even when lines is above 1.
            inputType = when {
                secret -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                wrap -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            if (secret) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            textSize = 16f
            setTextColor(col(R.color.ink))
            setHintTextColor(col(R.color.ink_subtle))
            background = box(R.color.surface_1, R.color.hairline, 8)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minHeight = dp(48)
            // wrap defaults to lines > 1. For example, field(hint, 3) grows from three lines and
            // aligns text to the top-start, while field(hint) stays single-line.
            if (wrap && !secret) {
                setSingleLine(false)
                minLines = lines
                gravity = Gravity.TOP or Gravity.START
            } else {
                setSingleLine(true)
            }
        }

    fun labeled(label: String, v: View, error: TextView) = column().apply {
        setPadding(0, dp(12), 0, 0)
        // The label's labelFor needs a real id, so an id is generated only when the view has none.
        // An id the caller already set is left untouched.
        if (v.id == View.NO_ID) v.id = View.generateViewId()
        addView(caption(label).apply { labelFor = v.id })
        addView(v, lp(4))
        addView(error, lp(4))
    }

    /**
     * Starts empty and GONE, so it takes no space until the caller gives it text and makes it
     * visible.
     */
    fun errorText() = caption("", R.color.danger).apply { visibility = View.GONE }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, with an optional
     * top margin in dp.
     */
    fun lp(top: Int = 0) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

    /**
     * A zero width with a weight, so the LinearLayout shares its leftover horizontal space among
     * the weighted children.
     */
    fun weight(w: Float = 1f) = LinearLayout.LayoutParams(0, -2, w)

    /**
     * A one-pixel-wide spacer with a fixed dp height, meant for vertical stacking in a column.
     */
    fun gap(h: Int) = View(c).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    fun column() = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

    fun row(vararg views: View) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A view that already has LinearLayout params (for example from weight()) keeps them.
        // Other views get wrap-content params. Each child after the first gets a 12 dp start
        // margin, and this is written onto the view's own params object.
        views.forEachIndexed { i, v ->
            val lp = (v.layoutParams as? LinearLayout.LayoutParams)
                ?: LinearLayout.LayoutParams(-2, -2)
            if (i > 0) lp.marginStart = dp(12)
            addView(v, lp)
        }
    }

    /**
     * onClick comes first so the trailing vararg views can follow it. Only a clickable card gets
     * the ripple and focusability; a plain card keeps the bare box.
     */
    fun card(onClick: (() -> Unit)? = null, vararg views: View): LinearLayout = column().apply {
        val bg = box(R.color.surface_1, R.color.hairline, 12)
        background = if (onClick != null) pressable(bg) else bg
        setPadding(dp(16), dp(16), dp(16), dp(16))
        if (onClick != null) {
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
        views.forEach { v ->
            if (v.layoutParams != null) addView(v) else addView(v, lp())
        }
    }

    fun badge(s: String, @ColorRes color: Int) = caption(s, color).apply {
        // A 999 dp radius is larger than half the badge's height, so both ends round fully into a
        // pill.
        background = solid(R.color.surface_2, 999)
        setPadding(dp(8), dp(2), dp(8), dp(2))
        maxLines = 1
    }

    /**
     * Decorative only: it is hidden from accessibility, and its size is fixed in dp on both axes.
     */
    fun dot(@ColorRes color: Int, size: Int) = View(c).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(col(color))
        }
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * An oval in the primary colour with a 28 dp disc centred inside it. No size is set here, so
     * the oval's size depends on the layout params it is given.
     */
    fun recordButton(onClick: () -> Unit) = FrameLayout(c).apply {
        background = pressable(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(col(R.color.primary))
            },
        )
        isClickable = true
        isFocusable = true
        contentDescription = "開始錄音"
        setOnClickListener { onClick() }
        val disc = View(c).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(col(R.color.on_primary))
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(disc, FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
    }

    fun segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            background = box(R.color.canvas, R.color.hairline, 999)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            // current is captured by the paint and click closures below, so it is the single
            // source of truth for which segment is selected after creation.
            var current = selected
            val segments = options.map { option ->
                TextView(c).apply {
                    text = option
                    gravity = Gravity.CENTER
                    typeface = medium
                    textSize = 15f
                    minHeight = dp(40)
                    setPadding(dp(16), 0, dp(16), 0)
                }
            }

            // Repaints every segment, not just the changed pair. Colour, background, isSelected
            // and the spoken state description are all derived from current.
            fun paint() = segments.forEachIndexed { i, v ->
                val active = i == current
                v.setTextColor(col(if (active) R.color.ink else R.color.ink_subtle))
                v.background =
                    pressable(solid(if (active) R.color.surface_2 else R.color.canvas, 999))
                v.isSelected = active
                v.stateDescription = if (active) "已選取" else "未選取"
            }

            segments.forEachIndexed { i, v ->
                v.setOnClickListener {
                    // Tapping the already selected segment does nothing, and onSelect does not
                    // fire. Otherwise the new selection is painted before the callback runs.
                    if (i != current) {
                        current = i
                        paint()
                        onSelect(i)
                    }
                }
                addView(v, LinearLayout.LayoutParams(-2, -2))
            }
            // Sets the initial look. If selected is outside the options' range, no segment shows
            // as active.
            paint()
        }

    fun progress(value: Float) = ProgressBar(
        c,
        null,
        android.R.attr.progressBarStyleHorizontal,
    ).apply {
        isIndeterminate = false
        max = 1000
        // value is scaled onto a range of 0..1000, so fractions keep three decimals: 0.4237 shows
        // as 423.
        progress = (value * 1000).toInt()
        progressTintList = ColorStateList.valueOf(col(R.color.primary))
        progressBackgroundTintList = ColorStateList.valueOf(col(R.color.surface_2))
        layoutParams = LinearLayout.LayoutParams(-1, dp(4))
    }

    fun seekBar(maxValue: Int, value: Int, onSeek: (Int) -> Unit) = SeekBar(c).apply {
        // A zero or negative maxValue becomes 1, so the bar always has a usable range.
        max = maxOf(maxValue, 1)
        progress = value
        progressTintList = ColorStateList.valueOf(col(R.color.primary))
        thumbTintList = ColorStateList.valueOf(col(R.color.primary))
        progressBackgroundTintList = ColorStateList.valueOf(col(R.color.hairline))
        minimumHeight = dp(48)
        contentDescription = "播放進度"
        setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // Progress changes during a drag are ignored, so onSeek is called only once, with
                // the final position when the thumb is released.
                override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) = Unit
                // The tag marks that the user is dragging the thumb.
                override fun onStartTrackingTouch(sb: SeekBar) { sb.tag = true }
                override fun onStopTrackingTouch(sb: SeekBar) {
                    sb.tag = null
                    onSeek(sb.progress)
                }
            },
        )
    }

    fun checkbox(label: String, checked: Boolean) = CheckBox(c).apply {
        text = label
        isChecked = checked
        setTextColor(col(R.color.ink))
        textSize = 16f
        buttonTintList = ColorStateList.valueOf(col(R.color.primary))
        minHeight = dp(48)
    }

    /**
     * The same rounded shape as a list row: the raised surface colour when active, the canvas
     * colour otherwise, and a ripple either way.
     */
    fun rowBackground(active: Boolean): Drawable =
        pressable(solid(if (active) R.color.surface_2 else R.color.canvas, 8))

    fun oneLine(t: TextView) = t.apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    fun confirm(
        heading: String,
        message: String,
        confirmText: String,
        danger: Boolean,
        onConfirm: () -> Unit,
    ) {
        // The confirm action closes the dialog before running onConfirm, so the callback does not
        // need to dismiss it.
        dialog(heading, listOf(body(message, R.color.ink_muted)), confirmText, danger) { d ->
            d.dismiss()
            onConfirm()
        }
    }

    fun dialog(
        heading: String,
        content: List<View>,
        confirmText: String?,
        danger: Boolean = false,
        onConfirm: (Dialog) -> Unit = {},
    ): Dialog {
        // The dialog is shown before it is returned. onConfirm receives the dialog itself, so it
        // decides whether to dismiss it; the cancel or close button always dismisses.
        val dialog = Dialog(c)
        val panel = column().apply {
            background = box(R.color.surface_1, R.color.hairline, 12)
            setPadding(dp(24), dp(20), dp(16), dp(8))
            addView(title(heading), lp())
            content.forEach { v ->
                val lp = (v.layoutParams as? LinearLayout.LayoutParams) ?: lp(8)
                addView(v, lp)
            }
            val actions = LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                addView(
                    button(if (confirmText == null) "關閉" else "取消", Kind.LINK) { dialog.dismiss() },
                )
                if (confirmText != null) {
                    addView(
                        button(confirmText, Kind.LINK) { onConfirm(dialog) }.apply {
                            setTextColor(col(if (danger) R.color.danger else R.color.ink))
                        },
                    )
                }
            }
            addView(actions, lp(12))
        }
        dialog.setContentView(panel)
        // The window's own background is made transparent, so only the panel's rounded, outlined
        // box is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 88% of the screen width and height wraps the content. For example, 1080 px wide
        // gives a 950 px dialog.
        dialog.window?.setLayout((c.resources.displayMetrics.widthPixels * 0.88f).toInt(), -2)
        dialog.show()
        return dialog
    }

    fun choose(heading: String, options: List<String>, onPick: (Int) -> Unit) {
        // The option click handlers refer to shown before it is assigned. This works because
        // clicks can only arrive after dialog() has returned and shown has been set.
        lateinit var shown: Dialog
        shown = dialog(
            heading,
            options.mapIndexed { i, option ->
                text(option, 16f).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minHeight = dp(48)
                    setPadding(dp(4), dp(8), dp(4), dp(8))
                    background = pressable(solid(R.color.surface_1, 8))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        shown.dismiss()
                        onPick(i)
                    }
                    // Only the first option gets an 8 dp top margin, separating it from the
                    // heading, so the options stack with no gaps between them.
                    layoutParams = lp(if (i == 0) 8 else 0)
                }
            },
            null,
        )
    }

    /**
     * Property initializers run during construction, so these typefaces are ready before any
     * builder method can use them, even though they are declared last.
     */
    private val medium: Typeface = Typeface.create(Typeface.DEFAULT, 500, false)
    private val semibold: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
}
