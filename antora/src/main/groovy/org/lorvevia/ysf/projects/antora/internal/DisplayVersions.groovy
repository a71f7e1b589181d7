/*
 * Whether a generated playbook reads the displayed-versions file of the root project (INCLUDE) or
 * not (DO_NOT_INCLUDE).
 */
package org.lorvevia.ysf.projects.antora.internal

import groovy.transform.CompileStatic

@CompileStatic
enum DisplayVersions {
    INCLUDE,
    DO_NOT_INCLUDE
}
