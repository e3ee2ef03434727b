/*
 * Builds the bidder token as a JSON object of package name, version name, OS release, device model
 * and first locale, then Base64-encodes its bytes. All of it runs on the IO context passed in, so
 * a caller on the main thread only suspends.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the bidder token from what the app context tells.
 */
internal class BidderTokenProvider(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {
    /**
     * @return String The JSON bidder token, Base64 encoded without line breaks.
     */
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        // Flags 0 asks for basic package info only; versionName is part of it.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val bidderToken = buildJsonObject {
            put("appPackageName", appContext.packageName)
            put("appVersionName", packageInfo.versionName)
            put("osVersion", Build.VERSION.RELEASE)
            put("deviceModel", Build.MODEL)
            // Only the first locale of the configuration's list is used, as a language tag such as
            // "en-US".
            put("locale", appContext.resources.configuration.locales[0].toLanguageTag())
        }.toString()
        logger.debug(TAG, { "Bidder token: $bidderToken" })
        // NO_WRAP keeps the token on one line; toByteArray encodes the string as UTF-8.
        return@withContext Base64.encodeToString(bidderToken.toByteArray(), Base64.NO_WRAP)
    }

    private companion object {
        private const val TAG = "BidderTokenProvider"
    }
}
