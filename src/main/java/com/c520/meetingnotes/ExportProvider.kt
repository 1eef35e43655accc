/*
 * Serves exported files from the cache exports directory as read-only content URIs. Callers build
 * URIs with uri(name), and file() maps each incoming URI back to a file, rejecting anything
 * outside that directory; openFile and query both go through it. getType picks a MIME type from
 * the file extension, and cleanup deletes exports older than a day.
 */
package com.c520.meetingnotes

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 匯出檔的 content:// 出口（唯讀）。
 */
class ExportProvider : ContentProvider() {

    companion object {
        private const val AUTHORITY = "com.c520.meetingnotes.exports"
        private const val KEEP_MS = 24 * 60 * 60 * 1000L   // 匯出檔留 24 小時就清

        fun dir(context: Context) = File(context.cacheDir, "exports")

        fun uri(name: String): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build()

        /** 清掉超過 24 小時的舊匯出 */
        fun cleanup(context: Context) {
            val cutoff = System.currentTimeMillis() - KEEP_MS
            // listFiles returns null when the directory does not exist, so nothing is deleted
            // then.
            dir(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        }
    }

    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException()
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // 路徑穿越防護：只收落在 exports 目錄、不含子路徑的檔名
        val base = dir(ctx)
        val f = File(base, name)
        // Comparing canonical parent paths rejects names that climb out of the directory or point
        // into subdirectories, and the isFile check also rejects missing files and directories.
        if (f.parentFile?.canonicalPath != base.canonicalPath || !f.isFile) throw FileNotFoundException()
        return f
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain read, such as "w" or "rw", is refused.
        if (mode != "r") throw SecurityException("只能讀取")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String =
        Export.Format.entries.firstOrNull { uri.lastPathSegment?.endsWith(".${it.ext}") == true }
            ?.mime ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = file(uri)
        // With no projection, the row holds the name and size, and any unrecognized requested
        // column comes back as null in the single row.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols)
        val row = cols.map { c ->
            when (c) {
                OpenableColumns.DISPLAY_NAME -> f.name
                OpenableColumns.SIZE -> f.length()
                else -> null
            }
        }
        cursor.addRow(row)
        return cursor
    }

    // 純出口，不收寫入
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
