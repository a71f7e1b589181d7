/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core.runnable): what one
 * execution of an external process leaves behind, its result.
 */
package org.lorvevia.grolifant5.api.core.runnable

import groovy.transform.CompileStatic
import org.gradle.api.provider.Provider
import org.gradle.process.ExecResult

@CompileStatic
class ExecOutput {

    ExecOutput(Provider<ExecResult> result) {
        this.result = result
    }

    Provider<ExecResult> getResult() {
        this.result
    }

    private final Provider<ExecResult> result
}
