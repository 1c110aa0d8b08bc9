/*
 * Holds compile-time constants for the vendor's web pages, support address and account-deletion
 * text. The three page URLs are built from officialSite through string templates, so changing it
 * moves all three.
 */
package com.github.shadowsocks

object LegalLinks {
    const val officialSite = "https://samplevendor.example"
    const val privacyUrl = "$officialSite/privacy-policy.html"
    const val termsUrl = "$officialSite/terms.html"
    const val companyUrl = "$officialSite/aboutus.html"
    const val supportEmail = "support@samplevendor.example"
    const val accountDeletionMode = "soft"
    const val accountDeletionSummary =
        "Account deletion disables the SampleVendor account while order, payment, support, security, and compliance records may be retained. Google Play subscriptions must be cancelled separately in Google Play."
}
