/*
 * A channel flow whose producer block must close its channel before returning. collectTo runs
 * block on the given scope, then throws IllegalStateException if the scope's channel is still open
 * for sending.
 */
package flow

import channels.ProducerScope
import channels.ProducerScopeImpl
import kotlin.coroutines.CoroutineContext

class CallbackFlowBuilder<T>(
    block: suspend ProducerScope<T>.() -> Unit,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: Int
) : ChannelFlowBuilder<T>(block, context, capacity, onBufferOverflow) {
    override suspend fun collectTo(scope: ProducerScope<T>) {
        block(scope)
        // The producer block has to finish with its channel closed for sending
        if (!(scope as ProducerScopeImpl<*>).channel.isClosedForSend()) {
            throw IllegalStateException("'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\nOtherwise, a callback/listener may leak in case of external cancellation.\nSee callbackFlow API documentation for the details.")
        }
    }
}
