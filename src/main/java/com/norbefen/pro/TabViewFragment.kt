/*
 * Inflates the tabview layout and makes a tap on its root view ask MainActivity.current to show
 * the system navigation bar. The fragment stores itself in current from onCreate to onDestroy.
 * initialized turns true on the first view creation and stays true for the life of the process,
 * since nothing resets it.
 */
package com.norbefen.pro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class TabViewFragment : Fragment() {
    fun onTapElsewhere(sender: View) {
        MainActivity.current?.showSystemNavBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabViewFragment.current = this
    }

    override fun onDestroy() {
        // Cleared without checking which fragment it holds.
        current = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.tabview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only taps that reach the root view trigger this; a child that handles its own clicks
        // keeps them.
        view.setOnClickListener { onTapElsewhere(it) }

        if (!initialized) {
            initialized = !initialized
        }
    }

    companion object {
        var current: TabViewFragment? = null
        var initialized = false
    }
}
