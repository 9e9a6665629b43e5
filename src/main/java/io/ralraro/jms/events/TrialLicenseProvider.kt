/*
 * License provider that loads the bundled JMS trial license file from the classpath through its
 * base class.
 */
package io.ralraro.jms.events

import io.ralraro.license.core.providers.AbstractClasspathLicenseProvider

class TrialLicenseProvider : AbstractClasspathLicenseProvider(trialLicenseFile, 10) {
    companion object {
        private const val trialLicenseFile = "ralraro-default-trial-license-jms.txt"
    }
}
