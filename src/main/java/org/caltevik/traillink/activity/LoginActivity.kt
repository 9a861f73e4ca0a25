package org.caltevik.traillink.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.text.SimpleDateFormat
import java.util.Locale
import me.gujun.android.span.span
import me.gujun.android.span.style
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.base.TrailLinkBaseActivity
import org.caltevik.traillink.base.TrailLinkTracker
import org.caltevik.traillink.dialogFragment.FacebookEmailDialogFragment
import org.caltevik.traillink.extensions.getColorX
import org.caltevik.traillink.extensions.getFontX
import org.caltevik.traillink.extensions.hideKeyboard
import org.caltevik.traillink.helpers.FacebookHelper
import org.caltevik.traillink.helpers.MaterialDialogHelper
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.network.clients.asymmetricalPairs
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.caltevik.traillink.work.manager.TrailLinkWorkManager
import retrofit2.HttpException

/**
 * LoginActivity is a representation for the screen that allows logging in via TrailLink
 * This activity will inflate activity_login.xml
 */
class LoginActivity : TrailLinkBaseActivity() {

    /**
     * Set in initializeSocial, which onCreate runs before any click or activity result can use it.
     */
    private lateinit var facebookCallbackManager: CallbackManager
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * onCreate Method
     *
     * This method is used to initialize the UI and Social API's.
     *
     * @param savedInstanceState the saved instance state bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initialize()
        initializeSocial()
    }

    override fun onBackPressed() {
        // Back and the close button both leave with RESULT_CANCELED, so the caller can tell a
        // dismissal from a login.
        setResult(Activity.RESULT_CANCELED)
        finish(Direction.UpDown)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Google result is matched by request code. Every other result goes to the Facebook
        // callback manager, which only acts on its own request codes. Without this forwarding, the
        // callback registered in initializeSocial would never fire.
        if (requestCode == GOOGLE_LOGIN_RESULT) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden whenever the screen stops being visible, including when it
        // finishes after a login.
        hideKeyboard()
    }

    companion object {

        const val LOGIN_RESULT = 133
        /**
         * Must differ from any request code Facebook uses, because every code other than this one
         * is forwarded to the Facebook callback manager.
         */
        const val GOOGLE_LOGIN_RESULT = 1312

        /**
         * newInstance Method
         *
         * Static constructor used to build a new instance of LoginActivity
         *
         * @param context the context to build from.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }

        const val TAG = "LoginActivity"
    }

    /** PRIVATE */

    /**
     * initialize Method
     *
     * Used to initialzie the ui of the activity_login.xml file.
     */
    @Suppress("DEPRECATION")
    private fun initialize() {
        trackView("Log In Screen")

        // Setup the close button
        findViewById<AppCompatImageButton>(R.id.activity_login_close_button).setOnClickListener {
            this.onBackPressed()
        }

        // Setup the facebook login button.
        findViewById<AppCompatButton>(R.id.activity_login_facebook_login_button).setOnClickListener {
            onFacebookButtonClick()
        }

        // Setup the google sing in button
        findViewById<AppCompatButton>(R.id.activity_login_google_sign_in_button).setOnClickListener {
            onGoogleButtonClick()
        }

        // Setup the login button.
        findViewById<AppCompatButton>(R.id.activity_login_login_button).setOnClickListener {
            onLoginButtonClick()
        }

        findViewById<AppCompatTextView>(R.id.activity_login_forgot_password).setOnClickListener {
            onForgotPasswordTextViewClick()
        }

        // Setup the create account button / textview
        findViewById<AppCompatTextView>(R.id.activity_login_create_account).setOnClickListener {
            onCreateAccountTapped()
        }

        // define a [regularStyle]
        val regularStyle = style {
            this.textColor = this@LoginActivity.getColorX(R.color.TextWhite)
            this.typeface = this@LoginActivity.getFontX(R.font.font_family_open_sans_regular)
            // The size is copied from the create-account view, truncated to Int, so both spans
            // match the size the layout gives that view.
            this.textSize = this@LoginActivity.findViewById<AppCompatTextView>(R.id.activity_login_create_account).textSize.toInt()
        }

        // define a [emphasisStyle]
        val emphasisStyle = style {
            this.textColor = this@LoginActivity.getColorX(R.color.TextWhite)
            this.typeface = this@LoginActivity.getFontX(R.font.font_family_open_sans_extra_bold)
            this.textSize = this@LoginActivity.findViewById<AppCompatTextView>(R.id.activity_login_create_account).textSize.toInt()
        }

        // use the Span DSL to create a sign up text
        val signUpText = span {
            span("Don't have an account? ") {
                this.style = regularStyle
            }
            span("Register") {
                this.style = emphasisStyle
            }
        }

        // set the text in the [signUpText]
        findViewById<AppCompatTextView>(R.id.activity_login_create_account).text = signUpText

        // Setup the facebook and google buttons
        val facebookString = SpannableString("   Continue with Facebook")
        val facebookDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_facebook)
        if (facebookDrawable != null) {
            // ImageSpan draws the drawable within its bounds, so the bounds are set to the
            // intrinsic size first; with empty bounds the icon would not show.
            facebookDrawable.setBounds(0, 0, facebookDrawable.intrinsicWidth, facebookDrawable.intrinsicHeight)
            val facebookImageSpan = ImageSpan(facebookDrawable, DynamicDrawableSpan.ALIGN_CENTER)
            // The span covers index 0 only, so the drawable replaces the first of the three
            // leading spaces and the other two leave a gap before the label.
            facebookString.setSpan(facebookImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<AppCompatButton>(R.id.activity_login_facebook_login_button).text = facebookString
        } else {
            // Without an icon the label is set without the leading spaces, so it is not pushed to
            // the right.
            findViewById<AppCompatButton>(R.id.activity_login_facebook_login_button).text = "Continue with Facebook"
        }

        val googleString = SpannableString("   Continue with Google")
        val googleDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_google)
        if (googleDrawable != null) {
            googleDrawable.setBounds(0, 0, googleDrawable.intrinsicWidth, googleDrawable.intrinsicHeight)
            val googleImageSpan = ImageSpan(googleDrawable, DynamicDrawableSpan.ALIGN_CENTER)
            googleString.setSpan(googleImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<AppCompatButton>(R.id.activity_login_google_sign_in_button).text = googleString
        } else {
            findViewById<AppCompatButton>(R.id.activity_login_google_sign_in_button).text = "Continue with Google"
        }
    }

    /**
     * initializeSocial Method
     *
     * This method will initialze the Facebook Callback Manager and Google Singin Client.
     */
    private fun initializeSocial() {
        facebookCallbackManager = CallbackManager.Factory.create()
        // Uses the installed Facebook app when one is available, otherwise falls back to the web
        // login dialog.
        LoginManager.getInstance().loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        onFacebookSuccess(loginResult)
                    }
                    override fun onCancel() {
                        onFacebookCancel()
                    }
                    override fun onError(exception: FacebookException) {
                        onFacebookError(exception)
                    }
                })

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    /**
     * onGoogleButtonClick Method
     *
     * This method is used to handle a tap on the google button.
     */
    private fun onGoogleButtonClick() =
            startActivityForResult(googleSignInClient.signInIntent, GOOGLE_LOGIN_RESULT)

    /**
     * onFacebookButtonClick Method
     *
     * This method is used to handle a tap on the facebook button.
     */
    private fun onFacebookButtonClick() =
            LoginManager.getInstance().logInWithReadPermissions(this, FacebookHelper.getReadPermissions())

    /**
     * onLoginButtonClick Method
     *
     * This method is used to handle to begin a login attempt, this is the handler for
     * login_button's on click listener.
     */
    private fun onLoginButtonClick() {
        // The username is trimmed and the password is not. validateForm checks the same trimmed
        // and untrimmed values, so validation matches what is sent.
        val username = findViewById<AppCompatEditText>(R.id.activity_login_email_user_name).text.toString().trim()
        val password = findViewById<AppCompatEditText>(R.id.activity_login_password).text.toString()
        if (validateForm()) {
            hideKeyboard()
            showProgress("Logging In", "Please Wait...")
            this.observers.add(ClientFactory.user.login(username, password)
                    .subscribe({
                        val params = it.asymmetricalPairs()
                        // An empty map from the login response counts as a failure. A null error
                        // routes handleLoginFailure to its non-HTTP branch and the generic login
                        // message.
                        if (params.isEmpty()) {
                            handleLoginFailure(null)
                            return@subscribe
                        }
                        this.observers.add(ClientFactory.user.getCurrentAccount(
                                realm,
                                params[getString(R.string.oauth_token)] ?: "",
                                params[getString(R.string.oauth_token_secret)] ?: ""
                        )
                                .subscribe({ user ->
                                    TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
                                    // The result is set before finishing, so the caller sees
                                    // RESULT_OK whether the activity finishes now or after the
                                    // dialog is dismissed.
                                    this.setResult(Activity.RESULT_OK)
                                    dismissProgress()

                                    // The review-timer flags are reset on login here and in every
                                    // social login and logout path.
                                    TrailLinkPreferences.hasShownReviewTimer = false
                                    TrailLinkPreferences.showReviewTimer = false

                                    TrailLinkApplication.tracker.trackUsername(user.email, TrailLinkTracker.EventType.Login)

                                    // The unlimited message is shown at most once. The flag is
                                    // stored before the dialog is shown, so it stays set even if
                                    // the dialog is not completed.
                                    if (user.isSubscriber && !TrailLinkPreferences.getHasSeenUnlimitedMessage()) {
                                        TrailLinkPreferences.setHasSeenUnlimitedMessage(true)

                                        // A null expiration date or a formatting failure gives an
                                        // empty string, and the message then ends right after
                                        // "app! ".
                                        val date = user.expirationDate?.let {
                                            try {
                                                val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                                                // The backslash escapes Kotlin string templates, so
                                                // a literal dollar sign is printed.
                                                String.format(Locale.getDefault(), "Your subscription of \$29.99 annually will automatically renew on %s.", sdf.format(it))
                                            } catch (e: Throwable) {
                                                ""
                                            }
                                        } ?: ""

                                        val messageStr = String.format(Locale.getDefault(), "You have access to unlimited map downloads in the app! %s", date)
                                        MaterialDialogHelper.singleButtonDialog(
                                                this,
                                                "TrailLink Unlimited",
                                                messageStr,
                                                "OK")
                                                .onDismiss {
                                                    this.finish(Direction.UpDown)
                                                }
                                                .show()
                                    } else
                                        this.finish(Direction.UpDown)

                                }, {
                                    // The token was obtained but the account fetch failed. The
                                    // activity stays open with RESULT_CANCELED so the user can try
                                    // again.
                                    MaterialDialogHelper.singleButtonDialog(
                                            this,
                                            getString(R.string.error_title),
                                            getString(R.string.error_user_info),
                                            "OK"
                                    ).show()
                                    dismissProgress()
                                    this.setResult(Activity.RESULT_CANCELED)
                                }))
                    }, {
                        handleLoginFailure(it)
                        dismissProgress()
                        this.setResult(Activity.RESULT_CANCELED)
                    })
            )
        }
    }

    /**
     * onForgotPasswordTextViewClick Method
     *
     * This method is used to handle an on click event for the forgot password
     * textview, it will begin an intent to open the forgot password web page
     */
    private fun onForgotPasswordTextViewClick() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_forgot_password_link)))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                    "Unable to load. Please try again.", "OK")
                    .show()
            e.printStackTrace()
        }
    }

    /**
     * onCreateAccountTapped Method
     *
     * This method is used to handle the onCreateAccountTapped on tap event.
     *
     * It will begin the RegisterActivity.
     */
    private fun onCreateAccountTapped() {
        // This activity finishes right after launching registration, so its caller receives
        // RESULT_CANCELED from here, and any result from RegisterActivity is not delivered back to
        // this activity.
        startActivityForResult(RegisterActivity.newInstance(this), RegisterActivity.REGISTER_RESULT, Direction.UpDown)
        this.setResult(Activity.RESULT_CANCELED)
        this.finish()
    }

    /*
    * Google Sign In
    * */

    /**
     * handleGoogleSignInResult Method
     *
     * This method is used to handle the result of a Google Sign In Result
     *
     * @param completedTask the completed sing in task
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the sign-in task failed, and a null account is
            // handled as a plain Google error without a dialog.
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) onGoogleSuccess(account) else onGoogleError()
        } catch (e: ApiException) {
            e.printStackTrace()
            Log.w(TAG, "signInResult:failed code=${e.statusCode}")
            onGoogleError()
            // Only this path shows a dialog, after onGoogleError has already dismissed the
            // progress and signed out.
            handleLoginFailure(e, false, true)
        }
    }

    /**
     * onGoogleSuccess
     *
     * This method will be used within the completion of a Google Sign in
     * to send the returned data to the TrailLink servers for a Google Sign In attempt.
     *
     * @param googleSignInAccount the Google Sign In Account to log in with
     */
    private fun onGoogleSuccess(googleSignInAccount: GoogleSignInAccount) {
        showProgress("Logging In", "Please Wait...")

        val idToken = googleSignInAccount.idToken
        val email = googleSignInAccount.email
        // Both the ID token and the email are required. The ID token is only filled in because the
        // options request it with web_client_id. If either is missing, the progress is dismissed
        // and Google is signed out without showing any message.
        if (!idToken.isNullOrEmpty() && !email.isNullOrEmpty()) {
            TrailLinkPreferences.hasShownReviewTimer = false
            TrailLinkPreferences.showReviewTimer = false
            this.observers.add(ClientFactory.user.loginGoogle(idToken)
                    .subscribe({
                        // A null response is reported with the Google error message.
                        if (it == null) {
                            handleLoginFailure(null, false, true)
                            return@subscribe
                        }
                        this.observers.add(ClientFactory.user.getCurrentAccount(
                                realm,
                                it[getString(R.string.oauth_token)] ?: "",
                                it[getString(R.string.oauth_token_secret)] ?: ""
                        )
                                .subscribe({ user ->
                                    TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
                                    setResult(Activity.RESULT_OK)

                                    TrailLinkPreferences.hasShownReviewTimer = false
                                    TrailLinkPreferences.showReviewTimer = false

                                    TrailLinkApplication.tracker.trackUsername(user.email, TrailLinkTracker.EventType.Login)

                                    finish(Direction.UpDown)
                                }, {
                                    MaterialDialogHelper.singleButtonDialog(
                                            this,
                                            getString(R.string.error_title),
                                            getString(R.string.error_user_info),
                                            "OK"
                                    ).show()
                                    dismissProgress()
                                    setResult(Activity.RESULT_CANCELED)
                                }))
                    }, {
                        // Signing out of Google after a server failure makes the next tap start a
                        // new sign-in rather than reuse the cached account.
                        googleLogout()
                        handleLoginFailure(it, false, true)
                    })
            )
        } else {
            dismissProgress()
            googleLogout()
        }
    }

    /**
     * onGoogleError Method
     *
     * This method will handle the Google failure.
     */
    private fun onGoogleError() {
        googleLogout()
        RepositoryFactory.user.logOut()
        // The progress is only dismissed when the activity is not already finishing.
        if (!isFinishing) dismissProgress()
    }

    /**
     * googleLogout Method
     *
     * This method will log the user out of google sign in.
     */
    private fun googleLogout() {
        TrailLinkPreferences.hasShownReviewTimer = false
        TrailLinkPreferences.showReviewTimer = false
        googleSignInClient.signOut()
    }

    /*
    * Facebook Sign In
    * */

    /**
     * onFacebookSuccess Method
     *
     * This method will be used within the completion of a facebook login
     * to send the returned data to the TrailLink servers for a facebook login attempt.
     *  
     * @param loginResult the login result to handle.
     */
    private fun onFacebookSuccess(loginResult: LoginResult) {
        showProgress("Logging In", "Please Wait...")
        val token = loginResult.accessToken
        val request = GraphRequest.newMeRequest(token) { obj, _ ->
            if (obj != null) {
                val facebookEmail = obj.optString("email")
                // optString returns an empty string when "email" is absent, and the server login
                // is only tried when an email is present.
                if (!facebookEmail.isNullOrEmpty()) {
                    TrailLinkPreferences.hasShownReviewTimer = false
                    TrailLinkPreferences.showReviewTimer = false
                    this.observers.add(ClientFactory.user.loginFacebook(token.token)
                            .subscribe({
                                if (it == null) {
                                    // A null response is reported with the Facebook error message.
                                    handleLoginFailure(null, true)
                                    return@subscribe
                                }
                                this.observers.add(ClientFactory.user.getCurrentAccount(
                                        realm,
                                        it[getString(R.string.oauth_token)] ?: "",
                                        it[getString(R.string.oauth_token_secret)] ?: ""
                                )
                                        .subscribe({ user ->
                                            TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
                                            setResult(Activity.RESULT_OK)

                                            TrailLinkPreferences.hasShownReviewTimer = false
                                            TrailLinkPreferences.showReviewTimer = false

                                            TrailLinkApplication.tracker.trackUsername(user.email, TrailLinkTracker.EventType.Login)

                                            finish(Direction.UpDown)
                                        }, {
                                            MaterialDialogHelper.singleButtonDialog(
                                                    this,
                                                    getString(R.string.error_title),
                                                    getString(R.string.error_user_info),
                                                    "OK"
                                            ).show()
                                            dismissProgress()
                                            setResult(Activity.RESULT_CANCELED)
                                        }))
                            }, {
                                facebookLogout()
                                handleLoginFailure(it, true)
                            }))
                } else {
                    dismissProgress()
                    // This DELETE revokes the permissions granted to the app, so the next Facebook
                    // login asks for them again, email included. The local logout waits for the
                    // callback so the token is still valid while the DELETE runs.
                    GraphRequest(token, "/me/permissions", null, HttpMethod.DELETE, GraphRequest.Callback {
                        facebookLogout()
                    }).executeAsync()

                    // The email prompt is skipped if the activity is finishing, since the Graph
                    // callback can arrive after the screen has closed.
                    if (!isFinishing) FacebookEmailDialogFragment().show(supportFragmentManager, "facebook_email")
                }
            }
        }
        // The "fields" parameter sets which profile fields the request returns. If it lacks
        // "email", the branch above always takes the no-email path.
        val params = Bundle()
        params.putString("fields", FacebookHelper.getFieldPermissions())
        request.parameters = params
        request.executeAsync()
    }

    /**
     * onFacebookCancel Method
     *
     * This method will be used to handle a canceled login attempt for facebook.
     */
    private fun onFacebookCancel() {
        // A cancelled Facebook login also clears any local TrailLink user session through the
        // repository.
        facebookLogout()
        RepositoryFactory.user.logOut()
        if (!isFinishing) dismissProgress()
    }

    /**
     * onFacebookError Method
     *
     * This method will be used to handle when a facebook error occurs.
     *
     * @param e the exception that occurred
     */
    private fun onFacebookError(e: FacebookException) {
        facebookLogout()
        RepositoryFactory.user.logOut()
        Log.w(TAG, "onFacebookError: $e")
        if (!isFinishing) dismissProgress()
    }

    private fun facebookLogout() {
        TrailLinkPreferences.hasShownReviewTimer = false
        TrailLinkPreferences.showReviewTimer = false
        LoginManager.getInstance().logOut()
    }

    /**
     * validateForm Method
     *
     * This method is used to validate user input in the form.
     *
     * @return <code>true</code> if the input is valid, <code>false</code>
     * otherwise.
     */
    private fun validateForm(): Boolean {
        // There is no early return, so both empty fields get their error markers in one pass.
        var valid = true
        val userBox = findViewById<EditText>(R.id.activity_login_email_user_name)
        val user = userBox.text.toString().trim()

        // Ensure username is not empty, otherwise show error
        if (user.isEmpty()) {
            userBox.error = getString(R.string.login_email_username_error)
            valid = false
        }

        val passwordBox = findViewById<EditText>(R.id.activity_login_password)
        val password = passwordBox.text.toString()

        // Ensure password is not empty, otherwise, show error
        if (password.isEmpty()) {
            passwordBox.error = getString(R.string.login_password_error)
            valid = false
        }

        return valid
    }

    /**
     * handleLoginFailure Method
     *
     * This method will display an error based on the type of login that failed
     * by default it will always login as TrailLink Login Failure.
     *
     * @param error the error that occured
     * @param facebook <code>true</code> if the failure occurred while logging
     * in with facebook, <code>false</code> otherwise
     * @param google <code>true</code> if the failure occurred while logging
     * in with google, <code>false</code> otherwise
     */
    private fun handleLoginFailure(error: Throwable?, facebook: Boolean = false, google: Boolean = false) {
        dismissProgress()
        // A 401 shows "Canceled" and a 403 shows "Incorrect Credentials" for every login type.
        // Other HTTP codes and non-HTTP errors fall through to a message for the login type. The
        // facebook flag is checked before google, so if both are true the Facebook message wins.
        if (error != null && error is HttpException) {
            when (error.code()) {
                401 -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), "Canceled", "OK").show()
                403 -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), "Incorrect Credentials", "OK").show()
                else -> when {
                    facebook -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                            getString(R.string.error_logging_in_facebook), "OK").show()
                    google -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                            getString(R.string.error_logging_in_google), "OK").show()
                    else -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                            getString(R.string.error_logging_in), "OK").show()
                }
            }
        } else {
            when {
                facebook -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                        getString(R.string.error_logging_in_facebook), "OK").show()
                google -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                        getString(R.string.error_logging_in_google), "OK").show()
                else -> MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title),
                        getString(R.string.error_logging_in), "OK").show()
            }
        }

    }
}
