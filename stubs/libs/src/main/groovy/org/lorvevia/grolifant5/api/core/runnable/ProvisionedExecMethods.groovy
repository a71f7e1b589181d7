/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core.runnable): gives an
 * extension an exec method for the tool it provides. The implementer creates a fresh spec, the
 * action configures it, and calling the spec runs the process and returns its output.
 */
package org.lorvevia.grolifant5.api.core.runnable

import groovy.transform.CompileStatic
import org.gradle.api.Action

import java.util.concurrent.Callable

@CompileStatic
trait ProvisionedExecMethods<E extends Callable<ExecOutput>> {

    /** A new, unconfigured execution specification.
     */
    abstract E createExecSpec()

    /** Configures a new specification, runs it and returns its output.
     */
    ExecOutput exec(Action<E> configurator) {
        final E spec = createExecSpec()
        configurator.execute(spec)
        (ExecOutput) spec.call()
    }
}
