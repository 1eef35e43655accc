package com.c520.meetingnotes

/** Editing the draft: cleanup of blanks/padding, and search & replace. */
object MinutesEdit {

    /** The longest title kept; longer titles are cut to this length. */
    const val MAX_TITLE = 60

    private val SPACES = Regex("\\s+")

    private fun oneLine(s: String) = s.replace(SPACES, " ").trim()

    private fun cells(r: List<String>, n: Int): List<String> {
        // With no columns the row keeps its own width; otherwise extra cells are dropped and short
        // rows padded, e.g. n=3, ["a", " b "] gives ["a", "b", ""].
        val size = if (n > 0) n else r.size
        return List(size) { i -> (r.getOrNull(i) ?: "").trim() }
    }

    /**
     * The draft minus blank/padding cells: text is trimmed, lines inside items
     * are split apart and empty ones dropped, cells are trimmed and padded to
     * the column count, and rows of all-empty cells are dropped. The title is
     * collapsed to one line and cut to [MAX_TITLE].
     */
    fun clean(mi: Minutes): Minutes {
        // Collapsing before cutting keeps line breaks and space runs from using up the 60
        // characters.
        val t = oneLine(mi.title).take(MAX_TITLE)
        val newSections = mi.sections.map { s ->
            when (s.type) {
                SectionType.TEXT -> s.copy(text = s.text.trim())
                SectionType.LIST -> s.copy(
                    items = s.items.flatMap { it.lines() }
                        .map(String::trim).filter(String::isNotEmpty)
                )
                SectionType.FIELDS -> {
                    // Only the first row survives; if all its cells are blank the section ends
                    // with no rows.
                    val row = s.rows.take(1).map { cells(it, s.columns.size) }
                        .filter { r -> r.any(String::isNotEmpty) }
                    s.copy(rows = row)
                }
                SectionType.TABLE -> s.copy(rows = s.rows.map { r -> cells(r, s.columns.size) }
                    .filter { r -> r.any(String::isNotEmpty) })
                SectionType.TOPICS -> s.copy(rows = s.rows.map { r ->
                    // Topics are always two cells; the first is kept on one line.
                    val c = cells(r, 2)
                    // cells(r, 2) guarantees c[1] exists; cells past the second are dropped.
                    listOf(oneLine(c[0]), c[1])
                }.filter { r -> r.any(String::isNotEmpty) })
            }
        }
        return mi.copy(title = t, sections = newSections)
    }

    // ---- Search & replace ----------------------------------------------------

    private fun occurrences(s: String, find: String): Int {
        // An empty find would make the loop below never advance, so it counts zero.
        if (find.isEmpty()) return 0
        var n = 0
        var i = s.indexOf(find)
        while (i >= 0) {
            // Resuming after the match means hits never overlap: "aa" in "aaaa" counts 2, the same
            // spots String.replace changes.
            n++
            i = s.indexOf(find, i + find.length)
        }
        return n
    }

    /** The number of spots the find text occurs in the whole draft. */
    fun count(mi: Minutes, find: String): Int =
        (listOf(mi.title) +
            mi.sections.flatMap { s -> listOf(s.text) + s.items + s.rows.flatten() })
            .sumOf { occurrences(it, find) }

    /**
     * Replace every spot — title, narrative, bullets and grid cells — returning
     * the new draft and how many spots changed. An empty find string changes
     * nothing.
     */
    fun replace(mi: Minutes, find: String, replacement: String): Pair<Minutes, Int> {
        if (find.isEmpty()) return mi to 0
        var total = 0
        fun r(s: String): String {
            val c = occurrences(s, find)
            return if (c == 0) s else {
                total += c
                s.replace(find, replacement)
            }
        }
        val newTitle = r(mi.title)
        // Section names and column headers are neither searched nor replaced, matching count.
        val newSections = mi.sections.map { s ->
            s.copy(
                text = r(s.text),
                items = s.items.map(::r),
                rows = s.rows.map { row -> row.map(::r) }
            )
        }
        return mi.copy(title = newTitle, sections = newSections) to total
    }
}
