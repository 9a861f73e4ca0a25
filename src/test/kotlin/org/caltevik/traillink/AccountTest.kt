/*
 * Robolectric tests of the app's start and its account screens, run against the server TestSupport
 * points the app at before each test. They check what the application sets up on start and switch
 * the launcher's five bottom-bar pages. They drive the login and register forms through field
 * validation, a server refusal and a successful sign-in, then check that the Facebook and Google
 * buttons end on each screen's cancel path. Results are read from field errors, dialogs,
 * preferences, the stored user and the activity's result.
 */
package org.caltevik.traillink

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.caltevik.traillink.activity.LoginActivity
import org.caltevik.traillink.activity.MainActivity
import org.caltevik.traillink.activity.RegisterActivity
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.fragment.AdvancedSearchFragment
import org.caltevik.traillink.fragment.MyTrailsFragment
import org.caltevik.traillink.fragment.ProfileFragment
import org.caltevik.traillink.fragment.SettingsFragment
import org.caltevik.traillink.fragment.TrailsNearMeFragment
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1-4: the start, log in, register, and the Google and Facebook buttons. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.pointAppAtServer()

    /**
     * Gathers the text of every dialog shown so far, not only the latest, so a message is found
     * even if another dialog opened after it.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().flatMap { TestSupport.shownTexts(it.window!!.decorView) }

    @Test
    fun startInitialisesTheAppAndTheLauncherSwitchesItsFivePages() {
        assertTrue(app is TrailLinkApplication)
        // The default Realm uses the traillink.realm file name set up by DatabaseManager.
        assertTrue(Realm.getDefaultInstance().configuration.path.endsWith("traillink.realm"))
        // Nobody is signed in at start; 0 stands for no user.
        assertEquals(0L, TrailLinkPreferences.getCurrentUserApiId())
        // Start enqueued the periodic account refresh under its unique name; with KEEP, scheduling
        // it again does not add a second one.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("periodic_my_account").get().size)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.main_view_pager)
        val bar = activity.findViewById<BottomNavigationView>(R.id.main_bottom_navigation)
        val pages = listOf(TrailsNearMeFragment::class.java, AdvancedSearchFragment::class.java,
                MyTrailsFragment::class.java, ProfileFragment::class.java, SettingsFragment::class.java)
        assertEquals(5, bar.menu.size())
        // Going from 4 down to 0 makes every selection a change of page, including page 0, where
        // the pager starts.
        for (i in 4 downTo 0) {
            bar.selectedItemId = bar.menu.getItem(i).itemId
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(i, pager.currentItem)
            val page = activity.supportFragmentManager.findFragmentByTag("f$i")
            // The chosen page must be the expected fragment type and resumed, not just created.
            assertTrue("page $i", pages[i].isInstance(page) && page!!.isResumed)
        }
    }

    @Test
    fun loginShowsFieldErrorsRefusesAWrongPasswordAndSignsIn() {
        // A new account with password secret-pass; the returned value is used as its e-mail.
        val email = newAccount("secret-pass")
        val a = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.newInstance(app)).setup().get()
        val user = a.findViewById<EditText>(R.id.activity_login_email_user_name)
        val password = a.findViewById<EditText>(R.id.activity_login_password)
        val login = a.findViewById<View>(R.id.activity_login_login_button)

        // With both fields empty, one click sets an error on each.
        login.performClick()
        assertEquals(a.getString(R.string.login_email_username_error), user.error?.toString())
        assertEquals(a.getString(R.string.login_password_error), password.error?.toString())

        // Spaces around the e-mail; the later successful login with this same text shows that they
        // are trimmed.
        user.setText(" $email ")
        password.setText("wrong-pass")
        login.performClick()
        // The refusal comes back as a dialog, and no user is left signed in.
        assertTrue(TestSupport.waitFor { "Incorrect Credentials" in dialogTexts() })
        assertNull(RepositoryFactory.user.currentUser(a.realm))

        password.setText("secret-pass")
        login.performClick()
        // A correct login finishes the screen with RESULT_OK and leaves this account as the
        // current user.
        assertTrue(TestSupport.waitFor { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(email, RepositoryFactory.user.currentUser(a.realm)?.email)
    }

    @Test
    fun registerChecksItsFieldsRefusesATakenEmailAndSignsInWithTheFreeMap() {
        // An e-mail that already has an account, for the taken-address case below.
        val taken = newAccount()
        val a = Robolectric.buildActivity(RegisterActivity::class.java, RegisterActivity.newInstance(app)).setup().get()
        val fields = listOf(R.id.activity_register_first_name, R.id.activity_register_last_name, R.id.activity_register_zipcode,
                R.id.activity_register_email, R.id.activity_register_password).map { a.findViewById<EditText>(it) }
        val register = a.findViewById<View>(R.id.activity_register_register_button)
        fun fill(vararg values: String) = fields.zip(values).forEach { (field, value) -> field.error = null; field.setText(value) }
        fun errors() = fields.map { it.error?.toString() }
        fun messages(vararg ids: Int) = ids.map { a.getString(it) }

        register.performClick()
        // An empty password gets the length message, which is checked after the required one.
        assertEquals(messages(R.string.error_register_first_name_required, R.string.error_register_last_name_required,
                R.string.error_register_zipcode_required, R.string.error_register_email_required,
                R.string.error_register_password_length), errors())
        // Each of the first three values is one character past the length that passes below (20,
        // 30, 14), the e-mail is 151 characters, and the 7-character password is one short of the
        // 8 that passes.
        fill("f".repeat(21), "l".repeat(31), "1".repeat(15), "e".repeat(151), "1234567")
        register.performClick()
        assertEquals(messages(R.string.error_register_first_name_length, R.string.error_register_last_name_length,
                R.string.error_register_zipcode_length, R.string.error_register_email_length,
                R.string.error_register_password_length), errors())
        // Only field errors result; no dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        fill("f".repeat(20), "l".repeat(30), "1".repeat(14), taken, "12345678")
        register.performClick()
        // fill cleared every error and the valid fields set none again; the taken e-mail is
        // refused in a dialog instead.
        assertEquals(listOf<String?>(null, null, null, null, null), errors())
        assertTrue(TestSupport.waitFor { a.getString(R.string.error_register_username_email) in dialogTexts() })
        assertFalse(a.isFinishing)

        val email = "t1-new-${System.nanoTime()}@example.org"
        // Only the e-mail field, fields[3], changes; the rest stay valid.
        fields[3].setText(email)
        register.performClick()
        assertTrue(TestSupport.waitFor { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val user = RepositoryFactory.user.currentUser(a.realm)!!
        assertEquals(email, user.email)
        // A new registration comes with the free trail flag set.
        assertTrue(user.hasFreeTrail)
    }

    @Test
    fun googleAndFacebookEndInTheScreensCancelPaths() {
        // Each screen with its Facebook and Google button ids; googleErrors holds the matching
        // Google error text at the same index.
        val screens = listOf(
                Triple(LoginActivity::class.java, R.id.activity_login_facebook_login_button, R.id.activity_login_google_sign_in_button),
                Triple(RegisterActivity::class.java, R.id.activity_register_facebook_login_button, R.id.activity_register_google_sign_in_button))
        val googleErrors = listOf(R.string.error_logging_in_google, R.string.error_registering_google)
        screens.forEachIndexed { i, (screen, facebook, google) ->
            val a = Robolectric.buildActivity(screen, Intent(app, screen)).setup().get()
            // A signed-in id and the review-timer flag are set first, so the test can see the
            // Facebook path reset both.
            TrailLinkPreferences.setCurrentUserApiId(42)
            TrailLinkPreferences.showReviewTimer = true
            a.findViewById<View>(facebook).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The Facebook click ends in a reset of the current user and the review timer, while
            // the screen stays open.
            assertEquals(0L, TrailLinkPreferences.getCurrentUserApiId())
            assertFalse(TrailLinkPreferences.getShowReviewTimer())
            assertFalse(a.isFinishing)

            TrailLinkPreferences.setCurrentUserApiId(42)
            a.findViewById<View>(google).performClick()
            // Google sign-in is started for a result with LoginActivity's request code, on the
            // register screen too.
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(LoginActivity.GOOGLE_LOGIN_RESULT, started.requestCode)
            // A cancelled result from the Google screen must clear the signed-in id and show that
            // screen's Google error.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0L, TrailLinkPreferences.getCurrentUserApiId())
            assertTrue(a.getString(googleErrors[i]) in dialogTexts())
            assertFalse(a.isFinishing)
        }
    }
}
