/*
 * Each collector shares its previous key with the flow's collection through a Ref cell. The
 * EMPTY_KEY sentinel in that cell means nothing has passed yet.
 */
package flow

import kotlin.jvm.internal.Ref
import sentinels.Sentinels

/**
 * Passes a value downstream only when its key is not equivalent to the key of the previous value.
 */
class DistinctUntilChangedCollector(
    @JvmField val distinctFlow: DistinctUntilChanged<Any?>,
    @JvmField val previousKey: Ref.ObjectRef<Any?>,
    @JvmField val downstream: ValueCollector
) : ValueCollector {
    override suspend fun emit(value: Any?) {
        val flow = distinctFlow
        val key = flow.keySelector(value)
        val previous = previousKey
        val lastKey = previous.element
        // The sentinel is tested by identity, so the first value always passes. Keys 1, 1, 2 emit
        // the first and third values.
        if (lastKey !== Sentinels.EMPTY_KEY && flow.keyEquivalent(lastKey, key)) {
            return
        }
        // The key is recorded before downstream.emit, so it stays recorded even if emit throws.
        previous.element = key
        downstream.emit(value)
    }
}
