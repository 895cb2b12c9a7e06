/*
 * Holds the one network call the password screens make, the intent back to LoginActivity, and a
 * ViewModel lookup for any store owner. Callers give [Utils.post] a path that is appended to the
 * server_url string, so each path names one endpoint, and only a 200 reply reaches their callback.
 */
package com.dorronor.common.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.huosu.waimai.LoginActivity
import com.huosu.waimai.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** An activity's ViewModels are shared by its fragments; a fragment's are its own. */
fun <T : ViewModel> ViewModelStoreOwner.obtainViewModel(viewModelClass: Class<T>): T =
    ViewModelProvider(this).get(viewModelClass)

object Utils {
    fun getLoginIntent(context: Context?) = Intent(context, LoginActivity::class.java)

    /** Posts the form to the account server off the main thread; back on it, runs [onSuccess] or toasts why not. */
    fun post(context: Context?, path: String, form: Map<String, String>, onSuccess: () -> Unit) {
        // Only the application context is kept, so the request can outlive the screen that started
        // it; with a null context the call does nothing, not even a toast.
        val app = context?.applicationContext ?: return
        val url = URL(app.getString(R.string.server_url) + path)
        thread {
            val error = try {
                (url.openConnection() as HttpURLConnection).run {
                    doOutput = true
                    // Writing a body makes this request a POST; values are URL-encoded but keys
                    // are not, so phone 138 and password "a b" send phone=138&password=a+b.
                    outputStream.use { it.write(form.map { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.joinToString("&").toByteArray()) }
                    // Reading responseCode sends the request; any status but 200 makes the error
                    // body's text the toast message, while an IOException toasts its own
                    // description.
                    if (responseCode == HttpURLConnection.HTTP_OK) null else errorStream.bufferedReader().readText()
                }
            } catch (e: IOException) {
                e.toString()
            }
            // Posting to the main looper keeps onSuccess on the main thread, where LiveData.value
            // may be set.
            Handler(Looper.getMainLooper()).post {
                if (error == null) onSuccess() else Toast.makeText(app, error, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
