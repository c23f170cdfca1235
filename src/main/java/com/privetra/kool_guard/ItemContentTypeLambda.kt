package com.privetra.kool_guard

/**
 * Lambda type used for LazyListScope contentType lambdas.
 */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Same bounds rule as keys; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
