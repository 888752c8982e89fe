/*
 * Holds one feature as the manifest describes it, with every field nullable, so callers must
 * handle each missing value.
 */
package com.norvario.core.models

import java.io.Serializable

/** A feature of the app, as the manifest describes it. */
class FeatureObject : Serializable {
    var title: String? = null
    var image: String? = null
    var analyticsName: String? = null
    var url: String? = null
    var submenuID: String? = null
    var type: String? = null
    var subtypes: List<String>? = null
    var backgroundHex: String? = null
}
