/*
 * Runs doInBackground once on an executor the caller supplies; execute returns at once and the
 * result is discarded.
 */
package kr.co.sysavan.sspatcher

import java.util.concurrent.Executor

/**
 * A background task run on a given executor.
 */
abstract class SSAsyncTask<Params, Progress, Result> {
    protected abstract fun doInBackground(vararg params: Params): Result

    fun execute(executor: Executor, vararg params: Params) {
        // Exceptions thrown in doInBackground surface on the executor's thread, not on the
        // caller's thread.
        executor.execute { doInBackground(*params) }
    }

    /** A task without parameters or result. */
    abstract class VoidAsyncTask : SSAsyncTask<Void, Void, Void?>() {
        protected abstract fun runInBackground()

        override fun doInBackground(vararg params: Void): Void? {
            runInBackground()
            return null
        }
    }
}
