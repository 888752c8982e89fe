/*
 * Holds the manifest's model tree: the app-wide settings, the login block and the feature map.
 * Other entries refer to features by their keys in that map: tabBar, openToFeature, login button
 * actions and footer buttons all name keys of features.
 */
package com.norvario.core.models

import java.io.Serializable

/** The app's manifest: colours, login block, features, popups and tab bar. */
class MainManifestFeed : Serializable {
    /**
     * Used when the manifest gives no primaryHex; LoginTest expects the login header in this
     * colour when only a login block is set.
     */
    var primaryHex: String = "#1565C0"
    /**
     * Keeps the Java getter name getIOSStatusBarBackgroundHex for callers that use it.
     */
    @get:JvmName("getIOSStatusBarBackgroundHex")
    var iosStatusBarBackgroundHex: String? = null
    var login: LoginObject? = null
    var showForcedUpdatePopup: Boolean? = null
    var launchPopups: List<PopupObject>? = null
    var openToFeature: String? = null
    /** The keys of the features in the tab bar. */
    var tabBar: List<String>? = null
    var adsFeed: String? = null
    /**
     * Empty rather than null when absent, so lookups by key need no null check.
     */
    var features: Map<String, FeatureObject> = emptyMap()
    var analyticsOverride: AnalyticsOverride? = null
    var languages: List<String>? = null
}

/** The login block: which sign-in path, and what the login screen shows. */
class LoginObject : Serializable {
    var authType: String? = null
    /**
     * Defaults to an empty string, not null, when the manifest gives no pinID.
     */
    var pinID: String = ""
    var logoUrl: String? = null
    var usernamePlaceholder: String? = null
    var passwordPlaceholder: String? = null
    var registerButton: LoginButton? = null
    var forgotPasswordButton: LoginButton? = null
    var footer: LoginFooter? = null
    var dropdownItems: List<DropdownItem>? = null
    var emptySearchPlaceholderText: String? = null
}

/** A login screen button; action is the key of the feature that it runs. */
class LoginButton : Serializable {
    var buttonText: String? = null
    var action: String? = null
}

/** The login screen's footer: an image, and buttons that are feature keys. */
class LoginFooter : Serializable {
    var footerImage: String? = null
    var footerImageAction: String? = null
    var buttons: List<String>? = null
}

/** An entry of the login dropdown: the manifest API key, and the text shown. */
class DropdownItem : Serializable {
    var key: String? = null
    var text: String? = null
}

/**
 * PushTest shows that pushHistory, when set, replaces the analytics name "pushHistory" recorded
 * when a push opens the history.
 */
class AnalyticsOverride : Serializable {
    var pushHistory: String? = null
}
