/*
 * Opens RetrieveOrForgetPasswordFragment in modify mode for a user whose phone is already known,
 * handing the phone and country code over through the activity-scoped ValidateCodeViewModel rather
 * than fragment arguments.
 */
package com.huosu.waimai

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.dorronor.common.fragment.RetrieveOrForgetPasswordFragment
import com.dorronor.common.utils.obtainViewModel
import com.dorronor.common.viewmodel.ValidateCodeViewModel

/** Changes the signed-in user's password; opened with the user's phone and country code as extras. */
class ModifyPasswordActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, rotation included, setting the shared values again from the
        // extras; a missing extra stores null.
        obtainViewModel(ValidateCodeViewModel::class.java).apply {
            phoneNum.value = intent.getStringExtra("phoneNum")
            internationalCode.value = intent.getStringExtra("internationalCode")
        }
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content,
            RetrieveOrForgetPasswordFragment::class.java,
            RetrieveOrForgetPasswordFragment.buildArgs(RetrieveOrForgetPasswordFragment.TYPE_MODIFY_PASSWORD)).commit()
    }
}
