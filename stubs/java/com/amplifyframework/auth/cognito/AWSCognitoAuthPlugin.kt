// A stand-in for Amazon Cognito, a sign-in service that can't be had here. It signs in the users
// that stubs/data/cognito-users.properties lists; every other call of the auth category is refused.
package com.amplifyframework.auth.cognito

import android.content.Context
import com.amplifyframework.auth.AuthCategoryBehavior
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthPlugin
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.step.AuthNextSignInStep
import com.amplifyframework.auth.result.step.AuthSignInStep
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.Properties

/** Answers each call that this stand-in does not serve with an AuthException to its error callback. */
private val refused = Proxy.newProxyInstance(AuthCategoryBehavior::class.java.classLoader, arrayOf(AuthCategoryBehavior::class.java)) { _, method, args ->
    @Suppress("UNCHECKED_CAST")
    (args?.lastOrNull() as? Consumer<AuthException>)?.accept(AuthException("${method.name} is not served by this stand-in", "Use signIn"))
    null
} as AuthCategoryBehavior

class AWSCognitoAuthPlugin : AuthPlugin<Unit>(), AuthCategoryBehavior by refused {
    private val users = Properties().apply { AWSCognitoAuthPlugin::class.java.getResourceAsStream("/cognito-users.properties")?.use { load(it) } }

    override fun getPluginKey() = "awsCognitoAuthPlugin"

    override fun configure(pluginConfiguration: JSONObject, context: Context) {}

    override fun getEscapeHatch() = Unit

    override fun getVersion() = "stand-in"

    override fun signIn(username: String?, password: String?, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) {
        if (username.isNullOrEmpty() || users.getProperty(username) != password) {
            onError.accept(AuthException("Incorrect username or password.", "Check the credentials"))
            return
        }
        signedIn = username
        onSuccess.accept(AuthSignInResult(true, AuthNextSignInStep(AuthSignInStep.DONE, emptyMap(), null)))
    }

    /**
     * Gives a bare AuthSession saying only whether someone is signed in, where the real plugin
     * gives an AWSCognitoAuthSession carrying the user's tokens.
     */
    override fun fetchAuthSession(onSuccess: Consumer<AuthSession>, onError: Consumer<AuthException>) =
        onSuccess.accept(AuthSession(signedIn != null))

    override fun signOut(onSuccess: Action, onError: Consumer<AuthException>) {
        signedIn = null
        onSuccess.call()
    }

    companion object {
        /** The user signed in on this device, until signOut. */
        private var signedIn: String? = null
    }
}
