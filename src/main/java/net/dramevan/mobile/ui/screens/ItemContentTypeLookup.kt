/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package net.dramevan.mobile.ui.screens

private class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
