/*
 * Runs select over and over until the winning clause yields false.
 */
package kotlinx.coroutines.selects

suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    do {
        val isContinue = select(builder)
    } while (isContinue)
}
