package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.ActivityTracker
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * runtime permission 을 요청하기 위해서 활용하는 activity
 * 일반적으로 실행되는 방식은
 * awaitStartActivityAndFinish() 함수를 호출하여 실행된다
 */
internal class PermissionHelperActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touches pass through this window while the pending action runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        lifecycleScope.launch {
            // If this activity's action is not pending, for example after it was cleared, the
            // activity finishes right away.
            pendingActions[intent.getIntExtra(EXTRA_ACTION_ID, -1)]?.invoke(this@PermissionHelperActivity)
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        SSPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * The pending action of each started helper activity, by the id its intent carries, so a
         * second call made before the activity runs the first one keeps both.
         */
        private val pendingActions = mutableMapOf<Int, suspend (AppCompatActivity) -> Unit>()
        private var nextActionId = 0
        private const val EXTRA_ACTION_ID = "action_id"

        suspend fun <T> awaitStartActivityAndFinish(
            activity: Activity,
            action: (suspend (AppCompatActivity) -> T)
        ) : T =
            withContext(Dispatchers.Main) {
                // This is a child of withContext, and it is also joined below. The function
                // therefore returns only after the activity flow step completes.
                val comebackJob = launch {
                    // Permission 처리 이후에도 ActivityTracker 의 흐름을 기다리는 동안 코루틴 job 을 연장한다.
                    ActivityTracker.activityFlow.take(3).collect()
                }
                // The action is cleared before resume, so a later onCreate finds nothing to run.
                val actionId = nextActionId++
                val result = suspendCoroutine<T> { cont ->
                    pendingActions[actionId] = {
                        val result = action(it)
                        pendingActions.remove(actionId)
                        cont.resume(result)
                    }
                    // The action is stored before startActivity, so it is already set when
                    // onCreate runs.
                    activity.startActivity(
                        Intent(
                            activity,
                            PermissionHelperActivity::class.java
                        ).putExtra(EXTRA_ACTION_ID, actionId)
                    )
                }
                comebackJob.join()
                result
            }
    }
}
