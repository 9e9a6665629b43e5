/*
 * Stand-in for the maker's licence provider that names a licence file on the classpath. It reads
 * nothing: the licence stand-in refuses every use.
 */
package io.ralraro.license.core.providers

abstract class AbstractClasspathLicenseProvider(val resource: String, val priority: Int)
