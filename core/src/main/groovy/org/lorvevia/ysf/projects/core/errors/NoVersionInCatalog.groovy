/*
 * Signals a Gradle build failure when an expected catalog version is missing, offering
 * constructors with no message, a message, or a message plus cause.
 */
package org.lorvevia.ysf.projects.core.errors

import groovy.transform.CompileStatic
import org.gradle.api.GradleException

/** Thrown if YSF's core plugin expects a version defined in the catalog and does not find it.
 */
@CompileStatic
class NoVersionInCatalog extends GradleException {
    NoVersionInCatalog() {
    }

    NoVersionInCatalog(String message) {
        super(message)
    }

    NoVersionInCatalog(String message, Throwable cause) {
        super(message, cause)
    }
}
