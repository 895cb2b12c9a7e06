/*
 * Puts a NavHostFragment built from nav_graph into the content view. LoginFragment's link then
 * navigates inside that host to RetrieveOrForgetPasswordFragment, passing forget mode through
 * buildArgs.
 */
package com.huosu.waimai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.dorronor.common.fragment.RetrieveOrForgetPasswordFragment

/** The launcher: login screen, then forget mode. */
class LoginActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the host and its back stack itself, so
        // adding it again would stack a second host.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.nav_graph)
            // As the primary navigation fragment the host receives system back presses, so back
            // pops the password screen before it can finish the activity.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, host).setPrimaryNavigationFragment(host).commit()
        }
    }
}

/** The login screen as far as this app has it. */
class LoginFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply {
            // This view is built in code rather than inflated, so it gets the id the test looks it
            // up by here.
            id = R.id.tvForgetPassword
            setText(R.string.forget_password)
            setOnClickListener {
                Navigation.findNavController(it).navigate(R.id.retrieveOrForgetPasswordFragment,
                    RetrieveOrForgetPasswordFragment.buildArgs(RetrieveOrForgetPasswordFragment.TYPE_FORGET_PASSWORD))
            }
        }
}
