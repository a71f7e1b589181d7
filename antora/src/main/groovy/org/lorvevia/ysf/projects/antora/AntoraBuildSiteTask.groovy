/*
 * Runs the Antora site generator through the Node.js extension as a Gradle task, building the
 * playbook in the Antora working directory into the configured output directory. The constructor
 * creates lazy file properties and a scratch log path, and the setters fill them before exec runs.
 * exec builds the Antora command line from the flags, runs it with the exit value ignored, and
 * only then decides whether a non-zero exit fails the build. When a log file is set, Antora writes
 * JSON lines to the scratch log, and postProcessLogFile drops entries matching ignoreWarnings and
 * writes the rest to the configured log file.
 */
package org.lorvevia.ysf.projects.antora

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.CompileStatic
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecResult
import org.lorvevia.grolifant5.api.core.executable.ScriptSpec
import org.lorvevia.grolifant5.api.core.runnable.ExecOutput
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask
import org.lorvevia.gradle.nodejs.NodeJSExecSpec
import java.util.regex.Pattern

@CompileStatic
class AntoraBuildSiteTask extends GrolifantDefaultTask {

    AntoraBuildSiteTask() {
        antoraWorkingDir = project.objects.property(File)
        output = project.objects.property(File)
        logfile = project.objects.property(File)
        // The scratch log depends on the task name, so a task named antora writes
        // tmp/antora/antora/antora-log.txt below the build directory.
        tmpLogFile = fsOperations().buildDirDescendant("tmp/antora/${name}/antora-log.txt")
    }

    /** Whether content should be fetched from a remote.
     */
    @Internal
    Boolean fetchContent = true

    /** Whether warnings reported by Antora should fail the build.
     */
    @Internal
    Boolean failOnWarnings = true

    /** The output dir for the task.
     *
     * <p> Required.
     *
     */
    @OutputDirectory
    Provider<File> getOutputDir() {
        this.output
    }

    void setOutputDir(def output) {
        fsOperations().updateFileProperty(this.output, output)
    }

    void setLogFile(def output) {
        fsOperations().updateFileProperty(this.logfile, output)
    }

    /**
     * Sets the environment variables for Antora execution.
     *
     * <p> Lazy configuration.
     * @param environment Provider of the environment variables.
     */
    void setEnvironmentProvider(Provider<Map<String, String>> environment) {
        this.environmentProvider.set(environment)
    }

    /**
     * Patterns of warning messages to ignore
     *
     * <p> Lazy configuration.
     *
     * @param patterns Provider of the patterns to match against log messages.
     */
    void setIgnoreWarnings(Provider<List<Pattern>> patterns) {
        this.ignoreWarnings.set(patterns)
    }

    /**
     * Set the working directory for Antora
     *
     * <p> Lazy configuration.
     *
     * @param wd Working directory for Antora.
     * */
    void setAntoraWorkingDir(Provider<File> wd) {
        this.antoraWorkingDir.set(wd)
    }

    @TaskAction
    void exec() {
        // fetchContent is a boxed Boolean and can be set to null, whereas a null failOnWarnings is
        // simply falsy and drops the failure flag.
        if (this.fetchContent == null) {
            throw new GradleException('fetchContent needs to be set')
        }

        final String destDir = this.outputDir.get().absolutePath

        final ExecOutput execOutput = nodeJSExtension.exec { NodeJSExecSpec spec ->
            spec.script { ScriptSpec ss ->
                ss.tap {
                    name = 'node_modules/.bin/antora'

                    args('--stacktrace', '--to-dir', destDir)
                    // This lets warnings into the log, where the ignore patterns are applied to
                    // them.
                    args('--log-level=warn') // Quieten it down a little
                    args('--attribute', 'attribute-missing=warn')

                    if (failOnWarnings) {
                        // Warnings then give a non-zero exit, which routes them through the log
                        // filtering below.
                        args('--log-failure-level=warn')
                    }

                    if (logfile.present) {
                        // Both files are deleted first, so a stale scratch log from an earlier run
                        // is not read as this run's output.
                        tmpLogFile.get().delete()
                        this.logfile.get().delete()
                        // JSON format is required because postProcessLogFile parses each line as a
                        // JSON record.
                        args('--log-format=json', '--log-file', tmpLogFile.get().absolutePath)
                    } else {
                        args('--log-format=pretty')
                    }

                    if (fetchContent) {
                        args('--fetch')
                    }

                    // The playbook name is relative and resolves against the working directory set
                    // in the entrypoint.
                    args('antora-playbook.yml')
                }
            }

            spec.entrypoint {
                workingDir(this.antoraWorkingDir.get())
                executable(nodeJSExtension.executable.get())
                if (environmentProvider.present) {
                    environment(environmentProvider.get())
                }
            }

            spec.process {
                // The exit value is ignored here so the log can be inspected before deciding
                // whether to fail.
                ignoreExitValue = true
            }
        }

        ExecResult execResult = execOutput.result.get()
        // Groovy truth makes any non-zero exit value enter this branch.
        if (execResult.exitValue) {
            boolean hasErrors = true
            if (logfile.present) {
                // Without a log file, any non-zero exit fails; with one, the failure is excused
                // only when every logged entry was ignored.
                hasErrors = postProcessLogFile()
            }
            if (hasErrors) {
                // This throws for the non-zero exit, failing the task.
                execResult.assertNormalExitValue() // Make it fail now
            }
        }
        logger.info("\n  The locally built Antora site is at ${new File(destDir).toURI().toString().replaceFirst(':', '://')}\n")
    }

    /**
     * This is resolved when the task is constructed, so the extension must already be registered.
     */
    private final AntoraNodeExtension nodeJSExtension = project.extensions.getByType(AntoraNodeExtension)
    private final MapProperty<String, String> environmentProvider = project.objects.mapProperty(String, String)
    private final Property<File> output
    private final Property<File> logfile
    private final Provider<File> tmpLogFile
    private final Property<File> antoraWorkingDir
    private final ListProperty<Pattern> ignoreWarnings = project.objects.listProperty(Pattern)

    /**
     * Post-process the Antora log file using the contents of {@link #ignoreWarnings} and produce a new one
     * if required.
     *
     * @return {@code true} if no log file was found, or if entries remain after filtering.
     */
    private boolean postProcessLogFile() {
        final File antoraLog = this.logfile.get()
        final File tmpLog = tmpLogFile.get()

        // A missing scratch log counts as an error, so the caller still fails.
        if (!tmpLog.exists()) {
            logger.warn('There was an Antora execution error, but no log file was found to inspect.')
            return true
        } else {
            // An unset pattern list filters nothing, so every entry is kept.
            final List ignore = ignoreWarnings?.orNull ?: []
            final JsonSlurper slurper = new JsonSlurper()
            final List<Object> entries = []
            // Each line must be one JSON object with a msg field, and an entry is dropped when any
            // pattern finds a match anywhere in msg.
            tmpLog.eachLine { line ->
                final Object record = slurper.parseText(line)
                final String msg = record['msg'].toString()
                final Pattern skip = ignore.find {
                    msg =~ it
                }
                if (!skip) {
                    entries.add(record)
                }
            }

            // Only the kept entries are written, as one pretty-printed JSON array that replaces
            // the configured log file.
            if (entries) {
                antoraLog.parentFile.mkdirs()
                antoraLog.text = JsonOutput.prettyPrint(JsonOutput.toJson(entries))
                final String fileUri = antoraLog.absoluteFile.toURI().toString().replaceFirst(':','://')
                logger.error("\n  The Antora log file is at ${fileUri}\n")
                return true
            } else {
                logger.info(
                    'Processed an Antora log file, but found no warnings that were considered to be errors')
                return false
            }
        }
    }

}
