package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Qualifies a dependency by the SDK module it belongs to, e.g. "CORE_MODULE".
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
