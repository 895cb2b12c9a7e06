/*
 * Drives the forget and modify password screens under Robolectric against AccountServer.java run
 * as a separate java process, reading the codes it prints in place of SMS. Each test builds an
 * activity, types into views by id and clicks. Because the HTTP call runs on a real background
 * thread, waits alternate real sleeps with idling the paused main looper so the posted result is
 * handled.
 */
package com.huosu.waimai

import android.content.Intent
import android.os.Looper.getMainLooper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.huosu.waimai.R.id.*
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** The jobs from the activities, against stubs/AccountServer.java on server_url's port. */
@RunWith(RobolectricTestRunner::class)
class PasswordJobsTest {
    companion object {
        /**
         * Every line the server prints, queued by a reader thread and shared by all tests, so a
         * test may still find lines left over from an earlier one.
         */
        private val lines = LinkedBlockingQueue<String>()

        @BeforeClass @JvmStatic fun startServer() {
            // The relative path means the tests must run from the directory that holds stubs; the
            // shutdown hook kills the process when the test JVM exits.
            val server = ProcessBuilder("java", "stubs/AccountServer.java").start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            Thread { server.inputStream.bufferedReader().forEachLine(lines::put) }.start()
            // Blocks until the server prints its listening line, so no test posts before the port
            // is open.
            line("listening")
        }

        private fun line(prefix: String): String {
            // Lines without the prefix are consumed and skipped; poll gives null after 30 silent
            // seconds, and the !! turns that into a failure.
            while (true) lines.poll(30, SECONDS)!!.let { if (it.startsWith(prefix)) return it }
        }
    }

    /**
     * Robolectric's paused main looper runs posted tasks only when a test idles it.
     */
    private val looper get() = shadowOf(getMainLooper())

    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 tries 20 ms apart, about ten seconds, giving the HTTP thread real time and
        // then running whatever it posted to the main looper.
        repeat(500) { if (condition()) return; Thread.sleep(20); looper.idle() }
        fail()
    }
    private fun FragmentActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun FragmentActivity.enabled(id: Int) = findViewById<View>(id).isEnabled
    /**
     * Idling after the click runs navigation and any other work the click posted before the next
     * assertion.
     */
    private fun FragmentActivity.click(id: Int) { findViewById<View>(id).performClick(); looper.idle() }

    private fun forgetScreen() = buildActivity(LoginActivity::class.java).setup().get().apply {
        click(tvForgetPassword)
        assertEquals(getString(R.string.forget_password), text(title_tv))
    }

    private fun modifyScreen(phone: String, code: String? = null) = buildActivity(ModifyPasswordActivity::class.java,
        Intent().putExtra("phoneNum", phone).putExtra("internationalCode", code)).setup().get()

    private fun FragmentActivity.sendCode(phone: String): String {
        click(tvSendCode)
        waitFor { !enabled(tvSendCode) }
        // The disabled button must show the 60-second tip, the first value countDown publishes.
        assertEquals(getString(R.string.countdown_tip_format, 60), text(tvSendCode))
        // Takes the code from the server's SMS line, so "SMS 13800138000 042317" gives 042317; the
        // space after the phone keeps a longer number that starts with it from matching.
        return line("SMS $phone ").substringAfterLast(' ')
    }

    @Test fun forgetPasswordRefusesAWrongCodeThenStoresTheNewOneAndGoesBackToLogin() { forgetScreen().run {
        type(etPhoneNum, "13800138000")
        val code = sendCode("13800138000")
        // After 59 seconds the count is at 1 and the button stays disabled; two more seconds reach
        // 0 and enable it.
        looper.idleFor(Duration.ofSeconds(59))
        assertFalse(enabled(tvSendCode))
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(enabled(tvSendCode))
        assertEquals(getString(R.string.重新获取), text(tvSendCode))
        // Letters can never match, since the codes the server prints are six digits.
        type(etValidateCode, "abcdef")
        type(etPasswordWord, "secret1")
        click(tvConfirm)
        // A wrong code keeps the screen open and toasts the body of the server's 400 reply.
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertEquals(getString(R.string.forget_password), text(title_tv))
        type(etValidateCode, code)
        click(tvConfirm)
        // The right code pops the password screen, so its title view is gone.
        waitFor { findViewById<View>(title_tv) == null }
        // Confirms the server stored the password, not just that the screen closed.
        line("PASSWORD 13800138000 changed")
    } }

    @Test fun modifyPasswordFinishesAndOpensLogin() { modifyScreen("13800138002", "852").run {
        // The phone and country code reach the fragment from the extras through the shared
        // ValidateCodeViewModel.
        assertEquals(getString(R.string.validate_tip_format2, "852", "13800138002"), text(tvPhoneNumTip))
        assertEquals("+852", text(tvInternationalCode))
        assertEquals(View.GONE, findViewById<View>(etPhoneNum).visibility)
        type(etValidateCode, sendCode("13800138002"))
        type(etPasswordWord, "secret2")
        click(tvConfirm)
        waitFor { isFinishing }
        // Besides finishing, the activity must start LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        line("PASSWORD 13800138002 changed")
    } }

    @Test fun forgetModeNeedsLongEnoughInputToSendOrConfirm() { forgetScreen().run {
        // Ten digits are too few to send a code or confirm.
        type(etPhoneNum, "1380013800")
        type(etValidateCode, "123456")
        type(etPasswordWord, "123456")
        assertFalse(enabled(tvConfirm))
        // Old lines are dropped first, so the poll below sees only what this click caused.
        lines.clear()
        click(tvSendCode)
        assertNull(lines.poll(1, SECONDS))
        type(etPhoneNum, "13800138000")
        // With eleven digits the phone passes, but a five-character password still keeps confirm
        // disabled, while six enable it.
        type(etPasswordWord, "12345")
        assertFalse(enabled(tvConfirm))
        type(etPasswordWord, "123456")
        assertTrue(enabled(tvConfirm))
    } }

    @Test fun theEyeTogglesThePassword() { forgetScreen().run {
        val password = findViewById<TextView>(etPasswordWord)
        password.text = "secret"
        click(ivShowPassword)
        assertSame(HideReturnsTransformationMethod.getInstance(), password.transformationMethod)
        // Showing the password also puts the cursor after its six characters.
        assertEquals(6, password.selectionStart)
        click(ivShowPassword)
        assertSame(PasswordTransformationMethod.getInstance(), password.transformationMethod)
    } }

    @Test fun aClearIconShowsWithTextAndClearsIt() { forgetScreen().run {
        type(etValidateCode, "12")
        assertEquals(View.VISIBLE, findViewById<View>(ivCleanCode).visibility)
        click(ivCleanCode)
        assertEquals("", text(etValidateCode))
        // Emptying the field hides the icon with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, findViewById<View>(ivCleanCode).visibility)
    } }

    @Test fun backNavigatesUpOrFinishes() {
        forgetScreen().run {
            click(back_iv)
            // In forget mode back pops to the login screen within the same activity.
            assertNotNull(findViewById(tvForgetPassword))
            assertNull(findViewById(title_tv))
        }
        modifyScreen("13800138004").run {
            assertEquals(getString(R.string.retrieve_password), text(title_tv))
            // with no country code given, the tip uses 86
            assertEquals(getString(R.string.validate_tip_format2, "86", "13800138004"), text(tvPhoneNumTip))
            click(back_iv)
            // In modify mode there is nothing to pop, so back finishes the activity.
            assertTrue(isFinishing)
        }
    }
}
