/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): a version of the form
 * major[.minor[.patch]] with any suffix after it (missing numbers are 0), ordered by its numbers.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic

import java.util.regex.Matcher

@CompileStatic
class Version implements Comparable<Version> {

    final int major
    final int minor
    final int patch
    /** The text the version was parsed from. */
    final String version

    static Version of(String version) {
        final Matcher m = version =~ /^(\d+)(?:\.(\d+))?(?:\.(\d+))?/
        if (!m.find()) {
            throw new IllegalArgumentException("'${version}' is not a version")
        }
        new Version(version, m.group(1).toInteger(), (m.group(2) ?: '0').toInteger(), (m.group(3) ?: '0').toInteger())
    }

    @Override
    int compareTo(Version other) {
        major <=> other.major ?: minor <=> other.minor ?: patch <=> other.patch
    }

    @Override
    String toString() {
        version
    }

    private Version(String version, int major, int minor, int patch) {
        this.version = version
        this.major = major
        this.minor = minor
        this.patch = patch
    }
}
