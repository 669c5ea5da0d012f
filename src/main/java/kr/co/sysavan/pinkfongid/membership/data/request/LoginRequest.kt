/*
 * Bundles an Activity with an integer request code for a login. As a data class, two instances are
 * equal when both values match.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

data class LoginRequest(private val activity: Activity, private val requestCode: Int) : Request {

    fun getActivity(): Activity {
        return activity
    }

    fun getRequestCode(): Int {
        return requestCode
    }
}
