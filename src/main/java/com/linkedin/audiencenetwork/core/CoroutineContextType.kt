package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a coroutine context by its type, e.g. "IO_COROUTINE_CONTEXT".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
