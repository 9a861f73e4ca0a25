/*
 * Runs the sign-up screen. The email form is validated locally, then goes through three chained
 * network calls: create the account, log in with the same email and password to get an OAuth token
 * and secret, then fetch the current account. Google and Facebook buttons skip account creation.
 * They exchange the provider's token for the same OAuth pair and then make the same account fetch.
 * onActivityResult routes the Google request code to the Google handler and every other code to
 * the Facebook callback manager, so initializeSocial must run in onCreate before any result can
 * arrive. Every subscription is added to observers, and each success path sets RESULT_OK before
 * finishing.
 */
package org.caltevik.traillink.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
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
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import kotlinx.android.synthetic.main.activity_register.*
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
import org.caltevik.traillink.model.dto.UserDto
import org.caltevik.traillink.model.enumeration.Direction
import org.caltevik.traillink.network.clients.asymmetricalPairs
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.repository.RepositoryFactory
import org.caltevik.traillink.utility.TrailLinkPreferences
import org.caltevik.traillink.work.manager.TrailLinkWorkManager
import retrofit2.HttpException

class RegisterActivity : TrailLinkBaseActivity() {

	companion object {
		const val TAG: String = "RegisterActivity"
		/**
		 * Request code for the Google sign-in intent. onActivityResult matches it exactly, and any
		 * other request code is handed to the Facebook callback manager.
		 */
		const val GOOGLE_LOGIN_RESULT: Int = 1312
		/**
		 * One above the request code used when opening LoginActivity.
		 */
		const val REGISTER_RESULT: Int = LoginActivity.LOGIN_RESULT + 1

		/**
		 * Builds a plain explicit intent with no extras, so the screen always starts with an empty
		 * form.
		 */
		fun newInstance(context: Context): Intent {
			return Intent(context, RegisterActivity::class.java)
		}
	}

	/**
	 * Assigned in initializeSocial. onActivityResult reads it for every non-Google request code,
	 * so a result that arrived before onCreate finished would throw
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var facebookCallbackManager: CallbackManager
	private lateinit var googleSignInClient: GoogleSignInClient

	/**
	 * Written by validateForm and read right after it by onRegisterButtonTapped. It is reset at
	 * the start of each validation, so errors from an earlier tap do not carry over.
	 */
	private var hasErrors = false

	/**
	 * setContentView must come before initialize, because the synthetic view properties used there
	 * need the inflated layout.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_register)

		initialize()

		initializeSocial()
	}

	/**
	 * The close button also calls this method, so both paths report RESULT_CANCELED and use the
	 * same up-down exit animation.
	 */
	override fun onBackPressed() {
		setResult(Activity.RESULT_CANCELED)
		finish(Direction.UpDown)
	}

	/**
	 * A Google result goes through GoogleSignIn.getSignedInAccountFromIntent, which accepts a null
	 * data intent and yields a failed task. That failure surfaces as an ApiException in
	 * handleGoogleSignInResult.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == GOOGLE_LOGIN_RESULT) {
			val task = GoogleSignIn.getSignedInAccountFromIntent(data)
			handleGoogleSignInResult(task)
		} else {
			// Pass the activity result to the Facebook SDK.
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * Hides the keyboard whenever the screen stops, including when it moves to another activity
	 * such as the terms screen.
	 */
	override fun onStop() {
		super.onStop()
		hideKeyboard()
	}

	//region Initialize

	private fun initialize() {
		// Event
		trackView("Register Screen")

		// Controls
		activity_register_close_button.setOnClickListener {
			onBackPressed()
		}
		// Each button only delegates, so the flow logic stays in the handler methods below.
		activity_register_terms_button.setOnClickListener {
			onTermsTapped()
		}
		activity_register_login_button.setOnClickListener {
			onLoginTapped()
		}
		activity_register_facebook_login_button.setOnClickListener {
			onFacebookButtonClick()
		}
		activity_register_google_sign_in_button.setOnClickListener {
			onGoogleButtonClick()
		}
		activity_register_register_button.setOnClickListener {
			onRegisterButtonTapped()
		}

		// Span
		val regularStyle = style {
			textColor = getColorX(R.color.TextWhite)
			typeface = getFontX(R.font.font_family_open_sans_regular)
			// Both styles use the terms button's current text size, truncated to Int, so the two
			// runs of text match the button's own size.
			textSize = activity_register_terms_button.textSize.toInt()
		}
		val emphasisStyle = style {
			textColor = getColorX(R.color.TextWhite)
			typeface = getFontX(R.font.font_family_open_sans_extra_bold)
			textSize = activity_register_terms_button.textSize.toInt()
		}
		val signUpText = span {
			span("By signing up you agree to our ") {
				style = regularStyle
			}
			span("Terms of Use") {
				style = emphasisStyle
			}
		}
		activity_register_terms_button.text = signUpText
		val loginText = span {
			span("Already have an account? ") {
				style = regularStyle
			}
			span("Login") {
				style = emphasisStyle
			}
		}
		activity_register_login_button.text = loginText

		// The three leading spaces are deliberate. The image span covers index 0 only, replacing
		// the first space with the icon, and the other two spaces act as padding before the label.
		// If the drawable is missing, the fallback label has no padding.
		val faceTitle = "   Continue with Facebook"
		val faceSpan = SpannableString(faceTitle)
		val fbIcon = AppCompatResources.getDrawable(this, R.drawable.ic_facebook)
		fbIcon?.apply {
			// ImageSpan draws the drawable within its bounds, so the bounds must be set to the
			// intrinsic size or the icon would be drawn with zero size.
			this.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
			val centeredImageSpan = ImageSpan(this, ImageSpan.ALIGN_CENTER)
			faceSpan.setSpan(centeredImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
			activity_register_facebook_login_button.text = faceSpan
		} ?: run {
			activity_register_facebook_login_button.text = "Continue with Facebook"
		}

		val googleTitle = "   Continue with Google"
		val googleSpan = SpannableString(googleTitle)
		val googleIcon = AppCompatResources.getDrawable(this, R.drawable.ic_google)
		googleIcon?.apply {
			this.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
			val centeredImageSpan = ImageSpan(this, ImageSpan.ALIGN_CENTER)
			googleSpan.setSpan(centeredImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
			activity_register_google_sign_in_button.text = googleSpan
		} ?: run {
			activity_register_google_sign_in_button.text = "Continue with Google"
		}
	}

	private fun initializeSocial() {
		// Facebook
		facebookCallbackManager = CallbackManager.Factory.create()
		// NATIVE_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
		// login otherwise. Either way, the outcome reaches the callback registered below through
		// facebookCallbackManager.
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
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

		// Google
		val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.web_client_id))
				.requestEmail()
				.build()
		// The options request an ID token for the web client ID and the user's email.
		// onGoogleSuccess refuses to continue unless both come back non-empty.
		googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
	}

	/**
	 * Logs a COMPLETE_REGISTRATION event with the user's id, username and email. Only the
	 * email/password path calls it; the social paths never do.
	 */
	private fun registerAnalytics(user: User) {
		val branchEvent = BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
				.setDescription("User created an account.")
				.addCustomDataProperty("userId", user.id.toString())
				.addCustomDataProperty("userName", user.username)
				.addCustomDataProperty("userEmail", user.email)
		branchEvent.logEvent(this)
	}

	//endregion

	//region Control Handlers

	private fun onGoogleButtonClick() {
		// The chosen account comes back through onActivityResult with GOOGLE_LOGIN_RESULT as its
		// request code.
		val signInIntent = googleSignInClient.getSignInIntent()
		startActivityForResult(signInIntent, GOOGLE_LOGIN_RESULT)
	}

	private fun onFacebookButtonClick() {
		// The outcome does not return here. It arrives through onActivityResult, then the callback
		// manager, then the onSuccess, onCancel or onError callbacks registered in
		// initializeSocial.
		LoginManager.getInstance().logInWithReadPermissions(this, FacebookHelper.getReadPermissions())
	}

	private fun onRegisterButtonTapped() {
		hideKeyboard()
		// validateForm always returns a filled DTO, even when invalid. Only hasErrors decides
		// whether the network chain starts.
		val dto = validateForm()
		if (!hasErrors) {
			showProgress("Registering", "Please Wait...")
			val obs = ClientFactory.user.createAccount(dto).subscribe({ //OnNext
				// The new account is logged into with its email as the username, reusing the
				// password just sent to createAccount.
				val username = dto.email ?: ""
				val password = dto.password ?: ""
				TrailLinkPreferences.hasShownReviewTimer = false
				TrailLinkPreferences.showReviewTimer = false

				// Log in with the newly created account
				val obsLogin = ClientFactory.user.login(username, password).subscribe({ //OnNext
					// asymmetricalPairs turns the login response into a key/value map. An empty
					// map is treated as a failed login. A missing oauth_token or
					// oauth_token_secret key is not an error here; it becomes an empty string that
					// is passed to getCurrentAccount.
					val response = it.asymmetricalPairs()
					if (response.isEmpty()) {
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering), "OK")
						d.show()
						dismissProgress()
					} else {
						val token = response[getString(R.string.oauth_token)] ?: ""
						val tokenSecret = response[getString(R.string.oauth_token_secret)] ?: ""
						val obsLoginGet = ClientFactory.user.getCurrentAccount(realm, token, tokenSecret).subscribe({ responseUser ->
							TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
							// The result is set before finish, so the caller sees RESULT_OK.
							setResult(Activity.RESULT_OK)

							registerAnalytics(responseUser)

							val user = RepositoryFactory.user.currentUser(realm)
							// Only the email registration path marks the new local user's free
							// trial, inside a Realm transaction. If no current user is stored, the
							// call is skipped.
							user?.toggleFreeTrailWithTransaction(realm, true)

							TrailLinkPreferences.hasShownReviewTimer = false
							TrailLinkPreferences.showReviewTimer = false

							TrailLinkApplication.tracker.trackUsername(responseUser.email, TrailLinkTracker.EventType.Register)
							finish(Direction.UpDown)
						}, { //OnError
							val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_user_info), "OK")
							d.show()
							dismissProgress()
							setResult(Activity.RESULT_CANCELED)
						})
						observers.add(obsLoginGet)
					}
				}, { //OnError
					dismissProgress()
					val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering), "OK")
					d.show()
				})
				observers.add(obsLogin)

				// This runs as soon as account creation succeeds. It does not wait for the login
				// subscribed just above, so registration is tracked even if that login later
				// fails.
				TrailLinkApplication.tracker.trackUsername(username, TrailLinkTracker.EventType.Register)
			}, { //OnError
				dismissProgress()
				// Errors that are not HttpException, such as a timeout, get the generic registration
				// message.
				if (it is HttpException) {
					// HTTP 400 gets the username/email message. Every other status code, and every
					// non-HTTP error, gets the generic registration message.
					if (it.code() == 400) {
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_register_username_email), "OK")
						d.show()
					} else {
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering), "OK")
						d.show()
					}
				} else {
					MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering), "OK").show()
				}
			})
			observers.add(obs)
		}
	}

	private fun onTermsTapped() {
		// Opens the terms screen on top of this one without finishing it, so the form contents
		// survive the visit.
		startActivity(TermsActivity.newInstance(this), Direction.UpDown)
	}

	private fun onLoginTapped() {
		// Hands off to LoginActivity, then closes this screen with RESULT_CANCELED, so this
		// screen's own caller sees a cancelled registration.
		startActivityForResult(LoginActivity.newInstance(this), LoginActivity.LOGIN_RESULT, Direction.UpDown)
		setResult(Activity.RESULT_CANCELED)
		finish()
	}

	//endregion

	//region Form Handlers

	//region Google Login

	private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
		try {
			// getResult rethrows the task's failure as ApiException, which the catch below
			// handles. A null account without an exception is also treated as an error.
			val account = completedTask.getResult(ApiException::class.java)
			if (account != null) {
				// Signed in successfully, show authenticated UI.
				onGoogleSuccess(account)
			} else {
				onGoogleError()
			}
		} catch (e: ApiException) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			Log.w(TAG, "signInResult:failed code=" + e.statusCode)
			onGoogleError()
			// After the cleanup in onGoogleError, the null-free exception is passed on with the
			// Google flag set. A failed Google sign-in therefore shows either the 401/403 text or
			// the Google-specific registration message.
			handleLoginFailure(e, false, true)
		}
	}

	//endregion

	//region Results

	//Google
	private fun onGoogleSuccess(result: GoogleSignInAccount) {
		// The progress dialog is shown before the token check. The else branch below must dismiss
		// it, and it does so without showing any error dialog.
		showProgress("Registering", "Please Wait...")

		val token = result.idToken
		val email = result.email
		if (token != null && token.isNotEmpty() && email != null && email.isNotEmpty()) {
			TrailLinkPreferences.hasShownReviewTimer = false
			TrailLinkPreferences.showReviewTimer = false

			// Log in with the Google id token
			val obs = ClientFactory.user.loginGoogle(token).subscribe({ //OnNext
				// A null login response is treated as a failure. It reaches handleLoginFailure
				// with no throwable, which shows the Google registration message.
				if (it == null) {
					handleLoginFailure(null, false, true)
				} else {
					val response = it
					val tokenResponse = response[getString(R.string.oauth_token)] ?: ""
					val tokenSecret = response[getString(R.string.oauth_token_secret)] ?: ""
					val obsLoginGet = ClientFactory.user.getCurrentAccount(realm, tokenResponse, tokenSecret).subscribe({ responseUser ->
						TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
						setResult(Activity.RESULT_OK)
						TrailLinkPreferences.hasShownReviewTimer = false
						TrailLinkPreferences.showReviewTimer = false

						// The Google path records a Login event, while the email and Facebook
						// paths record Register.
						TrailLinkApplication.tracker.trackUsername(responseUser.email, TrailLinkTracker.EventType.Login)
						finish(Direction.UpDown)
					}, { //OnError
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_user_info), "OK")
						d.show()
						dismissProgress()
						setResult(Activity.RESULT_CANCELED)
					})
					observers.add(obsLoginGet)
				}
			}, { //OnError
				// Signs out of the Google client before showing the error, so a new attempt starts
				// from a signed-out state.
				googleLogout()
				handleLoginFailure(it, false, true)
			})
			observers.add(obs)
		} else {
			dismissProgress()
			googleLogout()
		}
	}

	/**
	 * Clears both the Google session and the local user through the repository. Progress is
	 * dismissed only while the activity is not finishing.
	 */
	private fun onGoogleError() {
		googleLogout()
		RepositoryFactory.user.logOut()
		if (!isFinishing) {
			dismissProgress()
		}
	}

	//endregion

	//region Logout

	private fun googleLogout() {
		// Every social logout also clears both review-timer preferences, matching the resets done
		// on successful sign-in.
		TrailLinkPreferences.hasShownReviewTimer = false
		TrailLinkPreferences.showReviewTimer = false
		googleSignInClient.signOut()
	}

	//Facebook
	private fun onFacebookSuccess(loginResult: LoginResult) {
		showProgress("Registering", "Please Wait...")

		val token = loginResult.accessToken
		// The callback receives the /me fields requested below. The email field decides between
		// logging in to the server and revoking the Facebook permissions.
		val request = GraphRequest.newMeRequest(token) { response, rawResponse ->
			if (response != null) {
				// JSONObject.optString returns an empty string for a missing key, so a user who
				// declined the email permission falls into the else branch.
				val email = response.optString("email") ?: ""
				if (email.isNotEmpty()) {
					TrailLinkPreferences.hasShownReviewTimer = false
					TrailLinkPreferences.showReviewTimer = false

					// Log in with the Facebook access token
					val obs = ClientFactory.user.loginFacebook(token.token).subscribe({ //OnNext
						if (it == null) {
							handleLoginFailure(null, true, false)
						} else {
							val response = it
							val tokenResponse = response[getString(R.string.oauth_token)] ?: ""
							val tokenSecret = response[getString(R.string.oauth_token_secret)] ?: ""
							val obsLoginGet = ClientFactory.user.getCurrentAccount(realm, tokenResponse, tokenSecret).subscribe({ responseUser ->
								TrailLinkWorkManager.initializeMyAccountOneTimeWorker(this)
								setResult(Activity.RESULT_OK)
								TrailLinkPreferences.hasShownReviewTimer = false
								TrailLinkPreferences.showReviewTimer = false

								TrailLinkApplication.tracker.trackUsername(responseUser.email, TrailLinkTracker.EventType.Register)
								finish(Direction.UpDown)
							}, { //OnError
								val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_user_info), "OK")
								d.show()
								dismissProgress()
								setResult(Activity.RESULT_CANCELED)
							})
							observers.add(obsLoginGet)
						}
					}, { //OnError
						facebookLogout()
						handleLoginFailure(it, true, false)
					})
					observers.add(obs)
				} else {
					// No email shared: revoke the permissions and ask the user to allow email access
					dismissProgress()
					// The revoke request runs asynchronously, and the Facebook logout happens only
					// in its callback. The email dialog below is shown without waiting for either.
					GraphRequest(token, "/me/permissions", null, HttpMethod.DELETE, {
						facebookLogout()
					}).executeAsync()
					if (!isFinishing) {
						// The isFinishing check keeps the fragment transaction from running on an
						// activity that is already closing.
						FacebookEmailDialogFragment().show(supportFragmentManager, "facebook_email")
					}
				}
			}
		}
		val parameters = Bundle()
		// The fields list restricts what the /me request returns. The email check above only works
		// if this list includes email.
		parameters.putString("fields", FacebookHelper.getFieldPermissions())
		request.parameters = parameters
		request.executeAsync()
	}

	/**
	 * No progress dialog can be showing at this point, because showProgress is only called in
	 * onFacebookSuccess. So cancelling just clears the Facebook and local sessions, without any
	 * message.
	 */
	private fun onFacebookCancel() {
		facebookLogout()
		RepositoryFactory.user.logOut()
	}

	private fun onFacebookError(exception: FacebookException) {
		facebookLogout()
		RepositoryFactory.user.logOut()
		Log.w(TAG, "onFacebookError: $exception")
	}

	private fun facebookLogout() {
		TrailLinkPreferences.hasShownReviewTimer = false
		TrailLinkPreferences.showReviewTimer = false
		LoginManager.getInstance().logOut()
	}

	//endregion

	//region Common

	private fun handleLoginFailure(throwable: Throwable?, facebook: Boolean, google: Boolean) {
		// Message choice, in order: HTTP 401 shows "Canceled" and HTTP 403 shows "Incorrect
		// Credentials". Any other status, a non-HTTP error, or a null throwable shows a provider
		// message, with the Facebook flag checked first. If neither flag is set, the Facebook
		// message is used. Example: a Google login failing with HTTP 500 reaches the else branch
		// with google true and shows error_registering_google.
		dismissProgress()
		throwable?.let {
			if (it is HttpException) {
				when (it.code()) {
					401 -> {
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), "Canceled", "OK")
						d.show()
					}
					403 -> {
						val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), "Incorrect Credentials", "OK")
						d.show()
					}
					else -> {
						if (facebook) {
							val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
							d.show()
						} else if (google) {
							val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_google), "OK")
							d.show()
						} else {
							val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
							d.show()
						}
					}
				}
			} else {
				if (facebook) {
					val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
					d.show()
				} else if (google) {
					val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_google), "OK")
					d.show()
				} else {
					val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
					d.show()
				}
			}
		} ?: run {
			if (facebook) {
				val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
				d.show()
			} else if (google) {
				val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_google), "OK")
				d.show()
			} else {
				val d = MaterialDialogHelper.singleButtonDialog(this, getString(R.string.error_title), getString(R.string.error_registering_facebook), "OK")
				d.show()
			}
		}
	}

	//endregion

	//region Validate Methods

	private fun validateForm(): UserDto {
		// Each field can receive two checks, and the later one overwrites the earlier error text.
		// An empty password fails both isEmpty and length < 8, so the length message is the one
		// shown. An empty first name fails only the first check and keeps the required message.
		hasErrors = false
		val dto = UserDto()

		// Only the email is trimmed. For the other fields, surrounding spaces count toward the
		// length limits of 20, 30 and 14 characters and are sent as typed.
		val firstName = activity_register_first_name.text.toString()
		if (firstName.isEmpty()) {
			activity_register_first_name.error = getString(R.string.error_register_first_name_required)
			hasErrors = true
		}
		if (firstName.length > 20) {
			activity_register_first_name.error = getString(R.string.error_register_first_name_length)
			hasErrors = true
		}
		dto.firstName = firstName

		val lastName = activity_register_last_name.text.toString()
		if (lastName.isEmpty()) {
			activity_register_last_name.error = getString(R.string.error_register_last_name_required)
			hasErrors = true
		}
		if (lastName.length > 30) {
			activity_register_last_name.error = getString(R.string.error_register_last_name_length)
			hasErrors = true
		}
		dto.lastName = lastName

		val zipCode = activity_register_zipcode.text.toString()
		if (zipCode.isEmpty()) {
			activity_register_zipcode.error = getString(R.string.error_register_zipcode_required)
			hasErrors = true
		}
		if (zipCode.length > 14) {
			activity_register_zipcode.error = getString(R.string.error_register_zipcode_length)
			hasErrors = true
		}
		dto.zip = zipCode

		val email = activity_register_email.text.toString().trim()
		if (email.isEmpty()) {
			activity_register_email.error = getString(R.string.error_register_email_required)
			hasErrors = true
		}
		if (email.length > 150) {
			activity_register_email.error = getString(R.string.error_register_email_length)
			hasErrors = true
		}
		dto.email = email

		val password = activity_register_password.text.toString()
		if (password.isEmpty()) {
			activity_register_password.error = getString(R.string.error_register_password_required)
			hasErrors = true
		}
		// The password has a minimum of 8 characters and no maximum, unlike the other fields.
		if (password.length < 8) {
			activity_register_password.error = getString(R.string.error_register_password_length)
			hasErrors = true
		}
		dto.password = password

		// Fields that this form does not collect are always sent as empty strings, including
		// userName. The server account is identified by the email sent above.
		dto.aboutMe = ""
		dto.altLine1 = ""
		dto.altLine2 = ""
		dto.city = ""
		dto.country = ""
		dto.middleName = ""
		dto.mobileNumber = ""
		dto.phone = ""
		dto.state = ""
		dto.suffix = ""
		dto.userName = ""

		return dto
	}

	//endregion

	//endregion
}
