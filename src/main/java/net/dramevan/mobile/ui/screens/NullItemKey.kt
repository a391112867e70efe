/*
 * Ignores its item and always yields null as its key.
 */
package net.dramevan.mobile.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
