// Stand-in for ArcGIS Runtime's ListenableFuture: a result with done listeners; this stand-in's
// results are all computed before the future is returned.
package com.esri.arcgisruntime.concurrent

/**
 * Unlike ArcGIS Runtime's ListenableFuture, this does not extend Future.
 */
interface ListenableFuture<V> {
    fun addDoneListener(listener: Runnable)
    fun get(): V
}

internal class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
    override fun addDoneListener(listener: Runnable) = listener.run()
    override fun get(): V = value
}
