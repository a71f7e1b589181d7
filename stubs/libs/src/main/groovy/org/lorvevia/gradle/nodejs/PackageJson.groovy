/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs): the name of the npm
 * package manifest.
 */
package org.lorvevia.gradle.nodejs

import groovy.transform.CompileStatic

@CompileStatic
class PackageJson {
    public static final String PACKAGE_JSON = 'package.json'
}
