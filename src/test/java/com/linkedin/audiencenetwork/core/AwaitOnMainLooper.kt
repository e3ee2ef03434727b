package com.linkedin.audiencenetwork.core

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs what other threads post to the main looper until [condition] holds, for 5 s at most.
 */
internal fun awaitOnMainLooper(condition: () -> Boolean) {
    // A deadline of 5 s; the condition is checked before it, so a met condition never times out.
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // The sleep gives other threads time to post before idle() runs what they posted.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
