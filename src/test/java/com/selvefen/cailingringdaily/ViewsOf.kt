package com.selvefen.cailingringdaily

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

/** Every view of the given class under this one, depth first. */
fun <T : View> View.findViewsOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewsOf(type) } } ?: emptyList())

/** The rows that the activity's list shows. */
fun Activity.shownRows(): List<String> = window.decorView.findViewsOf(ListView::class.java).single().adapter
    .let { adapter -> (0 until adapter.count).map { adapter.getItem(it).toString() } }
