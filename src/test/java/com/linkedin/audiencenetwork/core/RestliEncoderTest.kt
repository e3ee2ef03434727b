/*
 * Checks RestliEncoder: objects become (key:value,...) and arrays become List(...). Keys and
 * string primitives are URL-encoded, with spaces as "+".
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.internal.RestliEncoder
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class RestliEncoderTest {
    @Test
    fun encodesObjectsListsAndUrlEncodedPrimitives() {
        val value = Json.parseToJsonElement("""{"q":"a b&c:(d)","n":5,"o":{"k,":"v"},"l":["x",{"y":"z"}]}""")

        assertEquals("(q:a+b%26c%3A%28d%29,n:5,o:(k%2C:v),l:List(x,(y:z)))", RestliEncoder.getEncodedValue(value))
    }
}
