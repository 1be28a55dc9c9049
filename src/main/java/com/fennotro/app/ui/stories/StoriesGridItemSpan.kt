package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Makes the item take the whole row of the grid.
internal object StoriesGridItemSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * Span equals the grid's full line width, so the item sits alone on its row.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)
}
