/*
 * Supplies picocli's version lines: the core library version first, then this module's, each
 * formatted by describe().
 */
package io.ralraro.jms.cli.version

import io.ralraro.ralraro.core.VersionInfo
import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String?> = arrayOf(
        "Ralraro-Core Version: ${VersionInfo.describe()}",
        "Ralraro-JMS Version: ${io.ralraro.jms.VersionInfo.describe()}"
    )
}
