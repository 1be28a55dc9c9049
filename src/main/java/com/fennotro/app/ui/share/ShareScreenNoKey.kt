package com.fennotro.app.ui.share

import kotlin.jvm.internal.Lambda

object ShareScreenNoKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
