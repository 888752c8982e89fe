/*
 * Models a push message: its ID and an optional item describing what the push opens. OpenItem
 * carries the same fields as FeatureObject, but its title is non-null and defaults to an empty
 * string.
 */
package com.norvario.core.models

import java.io.Serializable

/** A push notification: its ID, and the feature that it opens. */
class MessageModel : Serializable {
    var pushID: String? = null
    /**
     * PushTest shows that a push without this item opens the push history rather than a feature.
     */
    var manifestOpen: OpenItem? = null

    class OpenItem : Serializable {
        @JvmField var title: String = ""
        @JvmField var image: String? = null
        @JvmField var analyticsName: String? = null
        @JvmField var url: String? = null
        @JvmField var submenuID: String? = null
        @JvmField var type: String? = null
        @JvmField var subtypes: List<String>? = null
    }
}
