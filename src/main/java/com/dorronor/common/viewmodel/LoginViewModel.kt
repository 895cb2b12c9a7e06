/*
 * Sends the forgot-password and change-password forms through Utils.post and sets a LiveData flag
 * once the server answers 200. A failed call only shows Utils.post's toast, and this class only
 * ever sets the flags to true.
 */
package com.dorronor.common.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorronor.common.utils.Utils

class LoginViewModel : ViewModel() {
    val forgetPasswordFlag = MutableLiveData<Boolean>()
    val modifyPasswordSuccessFlag = MutableLiveData<Boolean>()

    fun forgetPassword(phone: String, code: String, password: String, context: Context?) =
        Utils.post(context, "forget", mapOf("phone" to phone, "code" to code, "password" to password)) {
            forgetPasswordFlag.value = true
        }

    /** The server knows the phone by the code it sent to the signed-in user. */
    fun retrievePassword(code: String, password: String, context: Context?) =
        Utils.post(context, "modify", mapOf("code" to code, "password" to password)) {
            modifyPasswordSuccessFlag.value = true
        }
}
