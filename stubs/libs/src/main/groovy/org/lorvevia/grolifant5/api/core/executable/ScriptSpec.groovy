/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core.executable): names the
 * script an interpreter runs and collects the arguments passed to that script.
 */
package org.lorvevia.grolifant5.api.core.executable

import groovy.transform.CompileStatic

@CompileStatic
class ScriptSpec {

    /** Path of the script, absolute or relative to the working directory.
     */
    String name

    void args(Object... values) {
        this.scriptArgs.addAll(values)
    }

    /** The arguments, as strings, in the order they were added.
     */
    List<String> getArgs() {
        this.scriptArgs*.toString()
    }

    private final List<Object> scriptArgs = []
}
