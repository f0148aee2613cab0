package com.example.util

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

object FullBackupHelper {

    private const val MANIFEST_FILE_NAME = "backup_manifest.json"
    private const val LEGACY_DATABASE_NAME = "vakilino_database"

    /**
     * Restores a backup ZIP stream. The archive is extracted into a staging folder and merged
     * either through its JSON manifest or, when no manifest is present, through the legacy
     * SQLite database file it contains. The staging folder is always deleted afterwards.
     */
    suspend fun restoreBackupFromStream(context: Context, inputStream: InputStream): Boolean {
        val tempDir = File(context.cacheDir, "restore_staging_${System.currentTimeMillis()}")
        tempDir.mkdirs()

        try {
            var manifestEntryFile: File? = null
            // The trailing separator stops a sibling folder such as "restore_staging_123x" from
            // passing the prefix check.
            val canonicalStagingPrefix = tempDir.canonicalPath + File.separator

            ZipInputStream(BufferedInputStream(inputStream)).use { zipStream ->
                var entry = zipStream.nextEntry
                val buffer = ByteArray(8192)

                while (entry != null) {
                    val safeRelativePath = sanitizeZipEntryPath(entry.name)
                    if (safeRelativePath != null) {
                        val outFile = File(tempDir, safeRelativePath)

                        // Canonical paths resolve ".." and symlinks, so an entry that would land
                        // outside staging is skipped and extraction continues with the next entry.
                        if (!outFile.canonicalPath.startsWith(canonicalStagingPrefix)) {
                            Log.w("FullBackupHelper", "Blocked potential Zip Slip entry: ${entry.name}")
                        } else if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            outFile.parentFile?.mkdirs()
                            BufferedOutputStream(FileOutputStream(outFile)).use { writer ->
                                var count: Int
                                // Inside a ZipInputStream, read returns -1 at the end of the
                                // current entry, not the whole archive.
                                while (zipStream.read(buffer).also { count = it } != -1) {
                                    writer.write(buffer, 0, count)
                                }
                            }
                            // Only a manifest at the archive root counts. If it appears twice, the
                            // last one extracted wins.
                            if (safeRelativePath == MANIFEST_FILE_NAME) {
                                manifestEntryFile = outFile
                            }
                        }
                    }
                    zipStream.closeEntry()
                    entry = zipStream.nextEntry
                }
            }

            // A manifest takes precedence. If it fails to parse, the restore fails without falling
            // back to the legacy database.
            if (manifestEntryFile != null && manifestEntryFile!!.exists()) {
                val manifest = deserializeManifestFromJson(manifestEntryFile!!.readText(Charsets.UTF_8))
                    ?: return false
                return mergeManifestIntoDatabase(context, manifest, tempDir)
            } else {
                val legacyDbFile = File(tempDir, "internal/databases/$LEGACY_DATABASE_NAME")
                // An empty database file is treated as absent.
                if (legacyDbFile.exists() && legacyDbFile.length() > 0) {
                    return mergeLegacySqliteBackup(context, legacyDbFile, tempDir)
                }
                return false
            }

        } finally {
            // A cleanup failure is swallowed so it never replaces the restore result or an
            // exception already thrown.
            try {
                tempDir.deleteRecursively()
            } catch (_: Exception) {}
        }
    }

}
