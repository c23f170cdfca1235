package com.privetra.kool_guard

/**
 * Lambda type used for LazyListScope key lambdas.
 */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
