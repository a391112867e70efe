/*
 * Turns a list index into the key of the item at that index.
 */
package net.dramevan.mobile.ui.screens

private class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
