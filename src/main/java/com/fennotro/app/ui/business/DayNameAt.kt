package com.fennotro.app.ui.business

/**
 * Converts a weekday index to its name from DAY_NAMES.
 */
internal object DayNameAt : (Int) -> CharSequence {
    /**
     * Index must be within DAY_NAMES bounds, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): CharSequence = DAY_NAMES[index]
}
