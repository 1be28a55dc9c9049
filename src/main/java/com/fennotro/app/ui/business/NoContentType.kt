package com.fennotro.app.ui.business

/**
 * Default content type provider: no content type for any item.
 */
private object NoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
