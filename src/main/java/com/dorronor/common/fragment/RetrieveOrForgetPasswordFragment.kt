/*
 * Screen for setting a new password in one of two modes, chosen by the bundle that buildArgs
 * creates. In modify mode the phone number comes from ValidateCodeViewModel. In forget mode the
 * user types it. onActivityCreated gets the two view models, registers the LiveData observers and
 * then wires the views. Text watchers on the three fields show or hide each clear icon and
 * recompute whether confirm is enabled. The send-code and confirm clicks pass field text to the
 * view models. Observers update the code countdown and, on success, either navigate up or finish
 * the activity and open login.
 */
package com.dorronor.common.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.Navigation

import com.huosu.waimai.R
import com.dorronor.common.utils.obtainViewModel
import com.dorronor.common.utils.Utils
import com.dorronor.common.viewmodel.LoginViewModel
import com.dorronor.common.viewmodel.ValidateCodeViewModel

class RetrieveOrForgetPasswordFragment : Fragment() {
    companion object {
        private const val ARG_KEY_TYPE = "type"
        const val TYPE_MODIFY_PASSWORD = "modifyPassword"
        const val TYPE_FORGET_PASSWORD = "forgetPassword"
        /**
         * Only TYPE_MODIFY_PASSWORD selects modify mode; TYPE_FORGET_PASSWORD or any other string
         * gives forget mode.
         */
        fun buildArgs(type:String):Bundle
        {
            return Bundle().apply {
                putString(ARG_KEY_TYPE,type)
            }
        }
    }
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var codeViewModel: ValidateCodeViewModel
    /**
     * Stays false until initView reads the arguments; changeButtonState and the click handlers
     * branch on it.
     */
    private var isModifyType = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_retrieve_or_forget_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // codeViewModel is obtained through the activity, while loginViewModel is obtained through
        // the fragment itself; modify mode reads phoneNum and internationalCode from
        // codeViewModel.
        codeViewModel = activity!!.obtainViewModel(ValidateCodeViewModel::class.java)
        loginViewModel = obtainViewModel(LoginViewModel::class.java)
        // Observers are registered before the views are wired; both rely on requireView, which
        // works here because onCreateView has already returned the layout.
        initObserver()
        initView()
    }

    private fun initView() {
        // Missing arguments give null, which does not match, so the screen falls back to forget
        // mode.
        isModifyType = arguments?.getString(ARG_KEY_TYPE)== TYPE_MODIFY_PASSWORD
        requireView().findViewById<TextView>(R.id.title_tv).setText(
            if(isModifyType) R.string.retrieve_password else R.string.forget_password
        )
        // Modify mode shows the tip built from the known phone number and hides groupForget;
        // forget mode does the reverse.
        requireView().findViewById<TextView>(R.id.tvPhoneNumTip).visibility = if(isModifyType) View.VISIBLE else View.GONE
        requireView().findViewById<Group>(R.id.groupForget).visibility = if(isModifyType) View.GONE else View.VISIBLE
        requireView().findViewById<EditText>(R.id.etPhoneNum).addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // INVISIBLE rather than GONE keeps the icon's space, so the field does not shift
                // as text appears or empties.
                requireView().findViewById<ImageView>(R.id.ivCleanPhoneNum).visibility = if(TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etPhoneNum).text)) View.INVISIBLE else View.VISIBLE
                changeButtonState()
            }
        })
        requireView().findViewById<EditText>(R.id.etValidateCode).addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<ImageView>(R.id.ivCleanCode).visibility = if(TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etValidateCode).text)) View.INVISIBLE else View.VISIBLE
                changeButtonState()
            }
        })

        requireView().findViewById<EditText>(R.id.etPasswordWord).addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<ImageView>(R.id.ivCleanPassword).visibility =  if(TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etPasswordWord).text)) View.INVISIBLE else View.VISIBLE
                changeButtonState()

            }
        })
        requireView().findViewById<ImageView>(R.id.ivShowPassword).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // The view's tag stores whether the password is currently shown
                val isShowPassword = view.tag as?Boolean?:false
                view.tag =  !isShowPassword
                if (!isShowPassword) {
                    (view as ImageView).setImageResource(R.mipmap.icon_eyes_hidden)
                    requireView().findViewById<EditText>(R.id.etPasswordWord).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    (view as ImageView).setImageResource(R.mipmap.icon_eyes_show)
                    requireView().findViewById<EditText>(R.id.etPasswordWord).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                if (requireView().findViewById<EditText>(R.id.etPasswordWord).text!=null)
                    // Changing the transformation method can move the cursor, so it is put back
                    // after the last character.
                    requireView().findViewById<EditText>(R.id.etPasswordWord).setSelection(requireView().findViewById<EditText>(R.id.etPasswordWord).text.length)

            }
        })
        requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                if (isModifyType)
                {
                    // No phone number is passed in modify mode; only the code and the new password
                    // are sent.
                    loginViewModel.retrievePassword(requireView().findViewById<EditText>(R.id.etValidateCode).text.toString(),requireView().findViewById<EditText>(R.id.etPasswordWord).text.toString(),context)
                }else {
                    loginViewModel.forgetPassword(requireView().findViewById<EditText>(R.id.etPhoneNum).text.toString(),requireView().findViewById<EditText>(R.id.etValidateCode).text.toString(),requireView().findViewById<EditText>(R.id.etPasswordWord).text.toString(),context)
                }
            }
        })
        requireView().findViewById<TextView>(R.id.tvSendCode).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                if (isModifyType)
                {
                    // If phoneNum holds no value yet, the tap does nothing.
                    codeViewModel.phoneNum.value?.let { codeViewModel.getValidateCode(it) }
                }else {
                    // At least 11 characters are needed, so a 10-digit entry is silently ignored;
                    // longer input is not rejected here.
                    if (requireView().findViewById<EditText>(R.id.etPhoneNum).text!=null && requireView().findViewById<EditText>(R.id.etPhoneNum).text.length>=11)
                    {
                        codeViewModel.getValidateCode(requireView().findViewById<EditText>(R.id.etPhoneNum).text.toString())
                    }
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.back_iv).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // Modify mode closes the whole activity, while forget mode pops back within the
                // navigation graph.
                if (isModifyType)
                {
                    activity?.finish()
                } else{
                    Navigation.findNavController(view).navigateUp()
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.ivCleanCode).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // Clearing the text fires the field's watcher, which hides this icon and disables
                // confirm again.
                requireView().findViewById<EditText>(R.id.etValidateCode).setText(null)
            }
        })
        requireView().findViewById<ImageView>(R.id.ivCleanPassword).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                requireView().findViewById<EditText>(R.id.etPasswordWord).setText(null)
            }
        })
        requireView().findViewById<ImageView>(R.id.ivCleanPhoneNum).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                requireView().findViewById<EditText>(R.id.etPhoneNum).setText(null)
            }
        })
    }

    /**
     * Null text is treated as empty, so a missing value counts as length 0.
     */
    private fun changeButtonState() {
        val phoneNum =requireView().findViewById<EditText>(R.id.etPhoneNum).text ?:""
        val code =requireView().findViewById<EditText>(R.id.etValidateCode).text ?:""
        val password =requireView().findViewById<EditText>(R.id.etPasswordWord).text ?:""
        // For example, in forget mode with an 11-digit phone, a 6-character password and a
        // 5-character code, the button is disabled; a sixth code character enables it. Modify mode
        // ignores the phone length.
        requireView().findViewById<TextView>(R.id.tvConfirm).isEnabled = (isModifyType||phoneNum.length>=11) && password.length>=6 && code.length>=6
    }

    private fun initObserver() {
        codeViewModel.internationalCode.observe(this, Observer {
            // An internationalCode of 86 is shown as "+86".
            requireView().findViewById<TextView>(R.id.tvInternationalCode).text = "+${it}"
        })
        codeViewModel.phoneNum.observe(this, Observer {
            // Falls back to "86" when no international code has been set yet.
            val internationalCode = codeViewModel.internationalCode.value ?: "86"
            requireView().findViewById<TextView>(R.id.tvPhoneNumTip).apply {text = getString(R.string.validate_tip_format2,internationalCode,it)}
        })

        codeViewModel.countDownResult.observe(this, Observer {
            // The color selector is reapplied on each tick so that the text color follows the
            // enabled state set below.
            requireView().findViewById<TextView>(R.id.tvSendCode).setTextColor(ContextCompat.getColor(context!!,R.color.text_color_code_selector))
            // A countdown of 30 disables the button and shows the formatted 30; at 0 or below it
            // is re-enabled with the fixed re-send label.
            requireView().findViewById<TextView>(R.id.tvSendCode).isEnabled = it<= 0

            if (it> 0) requireView().findViewById<TextView>(R.id.tvSendCode).apply {text = getString(R.string.countdown_tip_format, it)} else requireView().findViewById<TextView>(R.id.tvSendCode).setText(R.string.重新获取)
        })
        // The Boolean value is never read, so any emission navigates up; view?.let skips this when
        // the view is gone.
        loginViewModel.forgetPasswordFlag.observe(this,Observer<Boolean>{
            view?.let {
                Navigation.findNavController(it).navigateUp()
            }
        })
        // Any emission, true or false, closes this activity and starts the login intent.
        loginViewModel.modifyPasswordSuccessFlag.observe(this,Observer<Boolean>{
            activity?.finish()
            startActivity(Utils.getLoginIntent(context))
        })
    }
}
