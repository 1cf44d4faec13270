/*
 * A shared singleton action that does nothing when invoked and returns Unit.
 */
package ai.gardenex.app

internal object ShowModalNoOp : () -> Unit {
    override fun invoke() = Unit
}
