/*
 * Ignores its item and always reports a null content type.
 */
package net.dramevan.mobile.ui.screens

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
