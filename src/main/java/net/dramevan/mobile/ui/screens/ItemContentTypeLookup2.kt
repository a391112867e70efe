/*
 * Two index-to-value adapters: each looks up items[index] and passes it to a key or content-type
 * function; an out-of-range index throws.
 */
package net.dramevan.mobile.ui.screens

private class ItemKeyLookup2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

private class ItemContentTypeLookup2(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
