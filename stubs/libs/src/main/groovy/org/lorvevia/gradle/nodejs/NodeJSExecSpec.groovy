/*
 * Stand-in for the Node.js Gradle library (org.lorvevia.gradle.nodejs): one run of node. It holds
 * the script and its arguments, and the entrypoint and process settings, which are applied in
 * order to a Gradle ExecSpec. Calling it runs `node <script name> <args>` through Gradle's
 * ExecOperations, with the node executable it was created with unless the entrypoint sets another.
 */
package org.lorvevia.gradle.nodejs

import groovy.transform.CompileStatic
import org.gradle.api.Action
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.process.ExecOperations
import org.gradle.process.ExecResult
import org.gradle.process.ExecSpec
import org.lorvevia.grolifant5.api.core.executable.ScriptSpec
import org.lorvevia.grolifant5.api.core.runnable.ExecOutput

import java.util.concurrent.Callable
import javax.inject.Inject

@CompileStatic
abstract class NodeJSExecSpec implements Callable<ExecOutput> {

    @Inject
    NodeJSExecSpec(Provider<File> executable) {
        this.executable = executable
    }

    void script(Action<ScriptSpec> configurator) {
        configurator.execute(this.scriptSpec)
    }

    /** Sets the working directory, executable and environment.
     */
    void entrypoint(@DelegatesTo(value = ExecSpec, strategy = Closure.DELEGATE_FIRST) Closure configurator) {
        this.execConfigurators.add(configurator)
    }

    /** Sets how the process is handled, e.g. whether a non-zero exit value is ignored.
     */
    void process(@DelegatesTo(value = ExecSpec, strategy = Closure.DELEGATE_FIRST) Closure configurator) {
        this.execConfigurators.add(configurator)
    }

    /** Runs node and returns its output.
     */
    @Override
    ExecOutput call() {
        final ExecResult result = execOperations.exec { ExecSpec es ->
            es.executable(this.executable.get())
            this.execConfigurators.each { Closure configurator ->
                configurator.delegate = es
                configurator.resolveStrategy = Closure.DELEGATE_FIRST
                configurator.call(es)
            }
            es.args([this.scriptSpec.name] + this.scriptSpec.args)
        }
        new ExecOutput(providers.provider { result })
    }

    @Inject
    protected abstract ExecOperations getExecOperations()

    @Inject
    protected abstract ProviderFactory getProviders()

    private final Provider<File> executable
    private final ScriptSpec scriptSpec = new ScriptSpec()
    private final List<Closure> execConfigurators = []
}
