package listeners

/** Marks a screen that reacts to the network coming and going. */
interface ConnectivityListener

/** A page of the main screen, told when the host shows or leaves it. */
interface FragmentLifecycle {
    fun onResumeFragment()
    fun onPauseFragment()
}

/** The host of the main screen's pages. */
interface MainListener {
    fun onTabRequested(position: Int)
}
