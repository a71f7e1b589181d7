/*
 * Pairs a lazily resolved title with its matching entry text.
 */
package org.lorvevia.ysf.projects.antora.internal

import groovy.transform.CompileStatic
import org.gradle.api.provider.Provider

@CompileStatic
class EntryProvider {
    Provider<String> title
    Provider<String> entry
}
