package com.alrilin.fishing_map_kotlin.ui.main

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator
import java.util.ArrayDeque

/**
 * FragmentNavigator for the bottom-navigation tabs that keeps every tab's fragment alive: each
 * destination's fragment is added once (tagged by destination id) and afterwards only shown or
 * hidden, so switching tabs keeps the fragment instance and its state instead of replacing it.
 * FragmentNavigator's own back stack is private, so this class keeps its own stack of destination
 * ids, and popBackStack shows the previous tab again.
 */
@Navigator.Name("fixFragment")
class FixFragmentNavigator(
    private val context: Context,
    private val manager: FragmentManager,
    private val containerId: Int
) : FragmentNavigator(context, manager, containerId) {

    companion object {
        private const val TAG = "FixFragmentNavigator"
        private const val KEY_BACK_STACK_IDS = "fixFragmentNavigator:backStackIds"
    }

    private val backStack = ArrayDeque<Int>()

    override fun navigate(
        destination: Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ): NavDestination? {
        if (manager.isStateSaved) {
            Log.i(TAG, "Ignoring navigate() call: FragmentManager has already saved its state")
            return null
        }
        // Selecting the tab already shown changes nothing and adds nothing to the back stack.
        if (!backStack.isEmpty() && backStack.peekLast() == destination.id) {
            return null
        }
        val transaction = manager.beginTransaction()
        val current = manager.primaryNavigationFragment
        if (current != null) {
            transaction.hide(current)
        }
        val tag = getTag(destination.id)
        var fragment = manager.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = manager.fragmentFactory.instantiate(context.classLoader, destination.className)
            fragment.arguments = args
            transaction.add(containerId, fragment, tag)
        } else {
            transaction.show(fragment)
        }
        transaction.setPrimaryNavigationFragment(fragment)
        transaction.setReorderingAllowed(true)
        transaction.commit()
        backStack.add(destination.id)
        return destination
    }

    override fun popBackStack(): Boolean {
        if (backStack.isEmpty()) {
            return false
        }
        if (manager.isStateSaved) {
            Log.i(TAG, "Ignoring popBackStack() call: FragmentManager has already saved its state")
            return false
        }
        val transaction = manager.beginTransaction()
        val removed = manager.findFragmentByTag(getTag(backStack.removeLast()))
        if (removed != null) {
            transaction.hide(removed)
        }
        // The fragment stays added (hidden), so the tab keeps its state if it is selected again.
        val previous = if (backStack.isEmpty()) null else manager.findFragmentByTag(getTag(backStack.peekLast()))
        if (previous != null) {
            transaction.show(previous)
        }
        transaction.setPrimaryNavigationFragment(previous)
        transaction.setReorderingAllowed(true)
        transaction.commit()
        return true
    }

    override fun onSaveState(): Bundle? {
        val state = Bundle()
        state.putIntArray(KEY_BACK_STACK_IDS, backStack.toIntArray())
        return state
    }

    override fun onRestoreState(savedState: Bundle) {
        val ids = savedState.getIntArray(KEY_BACK_STACK_IDS) ?: return
        backStack.clear()
        for (id in ids) {
            backStack.add(id)
        }
    }

    private fun getTag(destinationId: Int): String {
        return "$TAG:$destinationId"
    }
}
