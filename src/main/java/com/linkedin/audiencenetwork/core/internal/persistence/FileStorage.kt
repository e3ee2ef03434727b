package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Generic file storage class for easily storing and reading files of multiple types.
 *
 * @param appContext Application context, used to create the directory a module's implementation will store the files in.
 * @param moduleName The name of the Module directory of the file.
 * @param logger Logger with module type CORE_MODULE, for logging.
 * @param ioCoroutineContext The IO coroutine context, for heavy/blocking IO operations, different from the main thread.
 * @param liUncaughtExceptionHandler Reports non-fatal errors and throws in debug builds.
 */
internal class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    /**
     * There is one directory per module under the app's internal files directory. It is only
     * created by initializeAll.
     */
    private val moduleDirectory: File = File(appContext.filesDir, moduleName)

    /**
     * Initializes the Module directory of the file.
     *
     * @return `true` if the initialization was successful, `false` if it failed.
     */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        // An existing directory counts as success, so calling this before every write costs only
        // one check.
        if (moduleDirectory.exists() || moduleDirectory.mkdirs()) {
            return@withContext true
        } else {
            logger.error("FileStorage", { "Failed to initialize the module directory" }, null)
            return@withContext false
        }
    }

    /**
     * Stores a file of any type.
     *
     * @param key The unique identifier for the item to be stored.
     * @param value The value to be stored.
     * @return `true` if the item was stored successfully, `false` if an error occurred.
     */
    suspend fun <T : Any> put(
        key: String,
        value: T
    ): Boolean = withContext(ioCoroutineContext) {
        // Checked on every put because clearAll deletes the directory itself.
        if (!initializeAll()) {
            logger.error("FileStorage", { "Failed to put $key: the module directory could not be initialized" }, null)
            return@withContext false
        }

        return@withContext putInFile(key, value)
    }

    /**
     * Retrieves the value associated with the specified key and returns it as the specified type [T].
     *
     * @param key The unique identifier of the value to retrieve.
     *
     * @return The value associated with the specified key as an instance of type [T], or `null` if
     * no value is found for the key or it can't be read as [T].
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        // Lookup ignores the extension, so a value stored as JSON can also be read back as a
        // String, ByteArray or InputStream.
        val file = getFileFromFileName(key) ?: return@withContext null
        return@withContext try {
            // Unsupported types, unreadable files and invalid JSON all yield null. A returned
            // InputStream is open and the caller must close it.
            when (valueType) {
                JSONObject::class -> JSONObject(file.readText()) as T
                String::class -> file.readText() as T
                ByteArray::class -> file.readBytes() as T
                InputStream::class -> file.inputStream() as T
                else -> null
            }
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Checks if a file with the same name as the key already exists.
     *
     * @param key The unique identifier of the file to check for.
     *
     * @return `true` if a file with the same key exists, `false` otherwise.
     */
    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // False also when the directory is missing or cannot be listed.
            return@withContext getFileFromFileName(key)?.exists() ?: false
        }
    }

    /**
     * Removes the file with the given file name.
     *
     * @param fileName The name of the file (without extension) to remove.
     * @return `false` if removal failed, `true` otherwise (also when the file does not exist).
     */
    suspend fun remove(fileName: String): Boolean {
        return withContext(ioCoroutineContext) {
            val file = getFileFromFileName(fileName)

            // Only the first matching file is deleted. A missing file is logged but reported as
            // success.
            return@withContext if (file != null) {
                file.delete()
            } else {
                logger.error(
                    "FileStorage",
                    { "Failed to remove $fileName: file not found" },
                    null
                )
                true
            }
        }
    }

    /**
     * Removes all files in the module directory.
     *
     * @return `true` if the function was successful, `false` otherwise.
     */
    suspend fun clearAll(): Boolean {
        return withContext(ioCoroutineContext) {
            return@withContext moduleDirectory.deleteRecursively()
        }
    }

    /**
     * Stores a file in the module directory.
     *
     * @param key The unique identifier of the file to put.
     * @param value The value to be stored.
     * @return `true` if the file was stored successfully, `false` if an error occurred
     */
    private suspend fun <T : Any> putInFile(key: String, value: T): Boolean =
        withContext(ioCoroutineContext) {
            val fileNameWithExtension = getFileNameWithExtension(key, value)
            val file = File(moduleDirectory, fileNameWithExtension)
            // An older file for the same key with another extension is deleted so each key keeps
            // one file and lookup cannot return the stale one. A file with the same name is
            // truncated when opened instead.
            getFileFromFileName(key)?.takeIf { it.name != fileNameWithExtension }?.delete()
            val outputStream: FileOutputStream

            try {
                outputStream = FileOutputStream(file)
            } catch (exception: Exception) {
                // In debug builds this throws, so the log and the false return are reached only in
                // other builds.
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("FileStorage", throwable = exception)
                logger.error(
                    "FileStorage",
                    { "Failed to open file $fileNameWithExtension for key $key" },
                    exception
                )
                return@withContext false
            }

            return@withContext try {
                // An unsupported value type returns false but leaves the just-created empty file
                // behind.
                outputStream.use { fileOutputStream ->
                    return@use when (value) {
                        is InputStream -> value.use { inputStream ->
                            // Rewinds a marked stream; a stream that was never marked is copied from where it stands
                            runCatching { inputStream.reset() }
                            // The input stream is closed afterwards. Copying zero bytes reports
                            // failure even though an empty file remains.
                            inputStream.copyTo(fileOutputStream) > 0
                        }

                        is JSONObject -> { fileOutputStream.write(value.toString().toByteArray()); true }
                        is String -> { fileOutputStream.write(value.toByteArray()); true }
                        is ByteArray -> { fileOutputStream.write(value); true }
                        else -> false
                    }
                }
            } catch (exception: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("FileStorage", throwable = exception)
                logger.error(
                    "FileStorage",
                    { "Failed to write file $fileNameWithExtension for key $key" },
                    exception
                )
                false
            }
        }

    /**
     * Gets the file name with its extension, by checking the type of [data].
     *
     * @param key The unique identifier of the file, without extension.
     * @param data The value whose type will be checked to determine the correct file extension, to be added to [key].
     *
     * @return String with the file name.
     */
    private fun <T> getFileNameWithExtension(key: String, data: T): String {
        // Example: key "config" becomes "config.json" for a JSONObject, "config.txt" for a String,
        // ByteArray or InputStream, and plain "config" otherwise.
        return when (data) {
            is JSONObject -> "$key.json"
            is String, is ByteArray, is InputStream -> "$key.txt"
            else -> key
        }
    }

    /**
     * Retrieves the file matching the given file name, ignoring the file's extension
     *
     * @param fileName The base name of the file, ignoring extension
     *
     * @return [File] corresponding to the given file name.
     */
    private fun getFileFromFileName(fileName: String): File? {
        val matchingFiles = moduleDirectory.listFiles { _, name ->
            // Files stored without an extension are compared by their full name
            val dotIndex = name.lastIndexOf('.')
            // The last dot splits off the extension, so key "user.prefs" matches "user.prefs.txt".
            fileName == (if (dotIndex >= 0) name.substring(0, dotIndex) else name)
        }
        // Returns null when nothing matches or the directory is missing or unreadable. listFiles
        // has no set order, so with several matches any one may come back.
        return matchingFiles?.firstOrNull()
    }
}
