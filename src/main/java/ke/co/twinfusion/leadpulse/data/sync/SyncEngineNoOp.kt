package ke.co.twinfusion.leadpulse.data.sync

// Does nothing and yields null.
private suspend fun syncEngineNoOp(): Nothing? = null
