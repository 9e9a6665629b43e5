/*
 * Adds a shortcut that records JMS license use with the given mode, URL and exclusions, passing
 * null as the first argument.
 */
package io.ralraro.jms.events

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct

fun LicenseResolver.utilizeJmsLicense(mode: Enum<*>, url: String = "https://insights.example", excluded: Set<String> = emptySet()) {
    utilize(null, url, LicensedProduct.JMS, mode, excluded)
}
