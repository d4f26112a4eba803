/*
 * Always returns null, whatever item it gets, as the content type.
 */
package com.garvefen.kankan.feature.download

import kotlin.jvm.internal.Lambda

object NullContentTypeLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
