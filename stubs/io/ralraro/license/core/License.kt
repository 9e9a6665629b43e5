/*
 * Stand-in for the maker's licence library. No licence server or licence file is available, so the
 * check always refuses: utilize throws for every product and mode, and makes no network call.
 */
package io.ralraro.license.core

enum class LicensedProduct {
    JMS
}

object LicenseResolver {
    fun utilize(licensePath: String?, url: String, product: LicensedProduct, mode: Enum<*>, excluded: Set<String>) {
        throw IllegalStateException("No valid licence for $product ($mode): the licence check refused this use")
    }
}
