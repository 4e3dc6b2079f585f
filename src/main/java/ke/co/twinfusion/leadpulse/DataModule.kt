package ke.co.twinfusion.leadpulse

import android.content.Context

/**
 * Process-wide holder of the single [DataGraph], built on first use from the application context.
 */
object DataModule {

    @Volatile
    private var graph: DataGraph? = null

    fun get(context: Context): DataGraph {
        // The locked re-check stops two threads that both saw null from each building a graph.
        return graph ?: synchronized(this) {
            graph ?: DataGraph(context.applicationContext).also { graph = it }
        }
    }
}
