package com.fennotro.app

/**
 * Permission results are discarded.
 */
internal object IgnorePermissionResults : Function1<Map<String, Boolean>, Unit> {
    /**
     * Nothing depends on whether the request was granted.
     */
    override fun invoke(results: Map<String, Boolean>) {
        // Results are not used
    }
}
