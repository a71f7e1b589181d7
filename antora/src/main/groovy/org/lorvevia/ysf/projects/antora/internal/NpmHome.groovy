/*
 * Whether an Antora site build overrides the NPM home directory (OVERRIDE_NPM_HOME) or leaves it as
 * it is (DO_NOT_UPDATE_NPM_HOME).
 */
package org.lorvevia.ysf.projects.antora.internal

import groovy.transform.CompileStatic

@CompileStatic
enum NpmHome {
    OVERRIDE_NPM_HOME,
    DO_NOT_UPDATE_NPM_HOME
}
