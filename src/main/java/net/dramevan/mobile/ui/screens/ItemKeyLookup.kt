package net.dramevan.mobile.ui.screens

/** Default content type for list items: none. */
private data object NoContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null means every item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
