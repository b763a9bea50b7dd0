/*
 * Builds a main-thread dispatcher on an asynchronous Handler. createAsyncHandler uses
 * Handler.createAsync by reflection on API 28 and up; below that it uses the hidden constructor
 * with the async flag, or a plain Handler if that constructor is absent.
 */
package threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Any exception while building the handler leaves this null instead of failing class
 * initialization.
 */
public val mainHandlerDispatcher: HandlerBackedContext? = runCatching {
    HandlerBackedContext(createAsyncHandler(Looper.getMainLooper()))
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

fun createAsyncHandler(looper: Looper): Handler = if (Build.VERSION.SDK_INT >= 28) {
    Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
} else {
    // Only NoSuchMethodException falls back to a plain Handler. Other reflection errors propagate,
    // and the runCatching above turns them into null.
    try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType,
        ).newInstance(looper, null, true)
    } catch (ignored: NoSuchMethodException) {
        // Hidden constructor absent. Fall back to non-async constructor.
        Handler(looper)
    }
}
