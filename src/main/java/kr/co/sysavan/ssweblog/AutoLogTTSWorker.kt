/*
 * Schedules and runs a background job that calls TtsLogSender.sender.send() once the device has a
 * connected network. enqueueTtsWork builds a one-time request with that network constraint and a
 * tag, lets the caller adjust the builder, and enqueues it under the unique name
 * "ssweblog.sendtts". Because the policy is APPEND_OR_REPLACE, a new request runs after any
 * unfinished request with that name, or replaces the chain if it failed or was cancelled.
 * cancelTtsWork stops that named chain.
 */
package kr.co.sysavan.ssweblog

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import appcontext.AppContext

internal class AutoLogTTSWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        fun enqueueTtsWork(builderBlock: OneTimeWorkRequest.Builder.() -> Unit) {
            var constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            var builder = OneTimeWorkRequest.Builder(AutoLogTTSWorker::class.java)
                .setConstraints(constraints)
                .addTag("ssweblog.sendtts")
            // The caller's block runs after the constraint and tag are set, so it can add to them
            // or override them.
            builder.builderBlock()

            WorkManager.getInstance(AppContext.get())
                .enqueueUniqueWork(
                    "ssweblog.sendtts",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    builder.build()
                )

            SSWebLog.logger.log("reserved TTS Work")
        }

        fun cancelTtsWork() {
            WorkManager.getInstance(AppContext.get())
                .cancelUniqueWork("ssweblog.sendtts")
        }
    }

    override suspend fun doWork(): Result {
        TtsLogSender.sender.send()
        // Success is reported once send returns; an exception from send fails the work instead.
        return Result.success()
    }
}
