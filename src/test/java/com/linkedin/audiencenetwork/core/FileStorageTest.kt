/*
 * Checks FileStorage, a per-module file store under filesDir, with a real logger and exception
 * handler. Each supported value type is written and read back, and entries are removed one by one
 * and cleared. A write that cannot open its file is reported, and it is thrown only in a
 * debuggable app.
 */
package com.linkedin.audiencenetwork.core

import android.app.Application
import android.content.pm.ApplicationInfo
import com.linkedin.audiencenetwork.core.internal.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import com.linkedin.audiencenetwork.core.internal.persistence.FileStorage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FileStorageTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val logger = LoggerImpl("CORE_MODULE")
    /**
     * Storage for "module" puts its files in filesDir/module. Errors go through a handler that
     * logs them and throws only when the app is debuggable.
     */
    private val fileStorage =
        FileStorage(application, "module", logger, Dispatchers.IO, LiUncaughtExceptionHandlerImpl(application, logger))

    @Test
    fun storesReadsAndRemovesEachTypeUnderTheModuleFolder() = runBlocking {
        assertTrue(fileStorage.put("json", JSONObject().put("a", 1)))
        assertTrue(fileStorage.put("string", "text"))
        assertTrue(fileStorage.put("bytes", byteArrayOf(1, 2)))
        assertTrue(fileStorage.put("stream", ByteArrayInputStream(byteArrayOf(3))))
        val source = File(application.filesDir, "source").apply { writeText("file") }
        // A stream is stored as its bytes, so a file's content can later be read back as a String.
        assertTrue(fileStorage.put("file", source.inputStream()))

        // A JSONObject is stored under its key with a .json extension.
        assertTrue(File(application.filesDir, "module/json.json").isFile)
        assertEquals(1, fileStorage.get("json", JSONObject::class)!!.getInt("a"))
        assertEquals("text", fileStorage.get("string", String::class))
        assertArrayEquals(byteArrayOf(1, 2), fileStorage.get("bytes", ByteArray::class))
        // A stream read back must be closed by the caller, hence use.
        assertArrayEquals(byteArrayOf(3), fileStorage.get("stream", InputStream::class)!!.use { it.readBytes() })
        assertEquals("file", fileStorage.get("file", String::class))

        assertTrue(fileStorage.remove("string"))
        assertFalse(fileStorage.contains("string"))
        // Removing a key that was never stored still returns true.
        assertTrue(fileStorage.remove("missing"))
        assertTrue(fileStorage.contains("json"))
        assertTrue(fileStorage.clearAll())
        assertFalse(fileStorage.contains("json"))
    }

    @Test
    fun failedWriteIsReportedAndThrowsOnlyInADebuggableApp() = runBlocking {
        // A directory placed where the string entry's .txt file would go makes the write fail.
        File(application.filesDir, "module/blocked.txt").mkdirs()

        assertFalse(fileStorage.put("blocked", "text"))
        assertTrue(ShadowLog.getLogsForTag("CORE_MODULE").any { it.msg.startsWith("FileStorage: Non-fatal error") })

        // Setting FLAG_DEBUGGABLE on the live applicationInfo makes the same failure rethrow the
        // write's FileNotFoundException.
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertThrows(FileNotFoundException::class.java) { runBlocking { fileStorage.put("blocked", "text") } }
        // Keeps runBlocking's result, and so the test method's return type, Unit rather than the
        // assertThrows result.
        Unit
    }
}
