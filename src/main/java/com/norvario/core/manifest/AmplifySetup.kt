/*
 * Registers Amplify's Cognito sign-in and Pinpoint analytics plugins, then configures Amplify from
 * the app's resources. Plugins are added before configure, which sets up only the plugins already
 * added.
 */
package com.norvario.core.manifest

import android.app.Application
import android.content.Context
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify

/** Adds the sign-in and analytics plugins and configures Amplify from res/raw/amplifyconfiguration.json. */
class AmplifySetup {
    fun configurePlugins(context: Context, application: Application) {
        Amplify.addPlugin(AWSCognitoAuthPlugin())
        Amplify.addPlugin(AWSPinpointAnalyticsPlugin(application))
        Amplify.configure(context)
    }
}
