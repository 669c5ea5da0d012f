/*
 * Runs each added block synchronously inside +=, keeping no list or state.
 */
package common

/** Blocks added with += run at once, in the order they are added. */
class CallbackList {
    operator fun plusAssign(block: () -> Unit) {
        block()
    }
}
