/*
 * Ignores its argument, so all items share the same null content type.
 */
package com.garvefen.kankan.feature.home

import kotlin.jvm.functions.Function1

// 默认的 contentType：始终为 null
object HomeSectionGroup3NullLambda : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
