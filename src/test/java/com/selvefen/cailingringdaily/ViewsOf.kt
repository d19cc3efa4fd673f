package com.selvefen.cailingringdaily

import android.view.View
import android.view.ViewGroup

/** Every view of the given class under this one, depth first. */
fun <T : View> View.findViewsOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewsOf(type) } } ?: emptyList())
