package com.norvario.core.models

import java.io.Serializable

/** A popup: the forced-update screen or one of the manifest's launch popups. */
class PopupObject(
    var image: String? = null,
    var text: String? = null,
    var popupShowOnce: Boolean = false,
    var popupType: String = "normal",
    var imageUrl: String? = null,
    var layout: String? = null,
    var buttonAction: String? = null,
    var buttonText: String? = null,
    var titleHex: String? = null,
    var textHex: String? = null,
    var buttonHex: String? = null,
    var title: String? = null,
    var id: String? = null,
) : Serializable
