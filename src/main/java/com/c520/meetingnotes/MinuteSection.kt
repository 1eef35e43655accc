package com.c520.meetingnotes

/**
 * One section of the minutes. Column headers and rows live with their
 * section.
 */
data class MinuteSection(
    val name: String,
    val type: SectionType,
    /** Column headers for the section's grid; empty otherwise. */
    val columns: List<String> = emptyList(),
    val text: String = "",
    val items: List<String> = emptyList(),
    /**
     * FIELDS: ONE row of values, one cell per [columns] entry. TABLE/TOPICS:
     * the grid, each row one cell per column.
     */
    val rows: List<List<String>> = emptyList()
) {
    /** Nothing worth showing or exporting. */
    val isEmpty: Boolean
        get() = when (type) {
            // Whitespace-only text counts as empty.
            SectionType.TEXT -> text.isBlank()
            SectionType.LIST -> items.isEmpty()
            // Grid types are empty when every cell is blank; a section with no rows at all also
            // counts as empty.
            SectionType.FIELDS, SectionType.TABLE, SectionType.TOPICS ->
                rows.all { r -> r.all(String::isBlank) }
        }
}
