/*
 * Asks the server to send a code to a phone, and after a 200 reply counts down on the main thread,
 * publishing each remaining second to countDownResult.
 */
package com.dorronor.common.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorronor.common.utils.Utils

/** Shared by the fragments of one activity; its host sets the phone number and country code. */
class ValidateCodeViewModel(application: Application) : AndroidViewModel(application) {
    val phoneNum = MutableLiveData<String>()
    val internationalCode = MutableLiveData<String>()
    /** Seconds until another code may be asked for. */
    val countDownResult = MutableLiveData<Int>()
    private val handler = Handler(Looper.getMainLooper())

    fun getValidateCode(phone: String) {
        Utils.post(getApplication(), "code", mapOf("phone" to phone)) { countDown(60) }
    }

    private fun countDown(seconds: Int) {
        countDownResult.value = seconds
        // Each tick schedules the next one a second later, so one request publishes 60, 59, ..., 0
        // over sixty seconds and stops at 0.
        if (seconds > 0) handler.postDelayed({ countDown(seconds - 1) }, 1000)
    }
}
