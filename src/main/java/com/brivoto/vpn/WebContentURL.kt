/*
 * Builds both policy page addresses from base_url each time they are read.
 */
package com.brivoto.vpn

object WebContentURL {
    val PRIVACY_POLICY get() = App.app.getString(R.string.base_url) + "privacy_policy"
    val TERMS_OF_SERVICE get() = App.app.getString(R.string.base_url) + "terms_of_service"
}
