/*
 * Whether a generated playbook points its site URL at the GitLab documentation root (INCLUDE) or
 * at the local build output, building from the pre-processed sources (LOCAL_FILE_URL).
 */
package org.lorvevia.ysf.projects.antora.internal

import groovy.transform.CompileStatic

@CompileStatic
enum SiteUrl {
    INCLUDE,
    LOCAL_FILE_URL
}
