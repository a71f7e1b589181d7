/*
 * Stand-in for the Gradle host program (the gradle command): builds a project directory with
 * Gradle's own ProjectBuilder and runs the named tasks. settings.gradle gives the root project name
 * and the included subprojects; gradle.properties and -Pname=value become Gradle properties, seen
 * both as project properties and by providers.gradleProperty; -Dname=value become system
 * properties; the [versions] table of gradle/libs.versions.toml becomes the libs version catalog.
 * Evaluating a project applies its build.gradle and runs its afterEvaluate actions. Tasks run one
 * at a time after their dependencies, with mustRunAfter honoured among the scheduled tasks; there
 * is no up-to-date checking, build cache or parallel execution.
 */
package org.lorvevia.ysf.projects.host

import groovy.transform.CompileStatic
import java.lang.reflect.Field
import java.util.regex.Matcher
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.VersionCatalog
import org.gradle.api.artifacts.VersionCatalogsExtension
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.artifacts.dependencies.DefaultImmutableVersionConstraint
import org.gradle.api.internal.catalog.DefaultDependenciesAccessors
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.tasks.TaskPropertyUtils
import org.gradle.api.internal.tasks.TaskStateInternal
import org.gradle.api.provider.Provider
import org.gradle.internal.file.TreeType
import org.gradle.internal.properties.OutputFilePropertyType
import org.gradle.internal.properties.PropertyValue
import org.gradle.internal.properties.PropertyVisitor
import org.gradle.internal.properties.bean.PropertyWalker
import org.gradle.internal.service.DefaultServiceRegistry
import org.gradle.testfixtures.ProjectBuilder

/** Runs {@code <project dir> [-Pname=value ...] [-Dname=value ...] task ...}.
 */
@CompileStatic
class GradleHost {

    static void main(String[] args) {
        Map<String, String> props = [:]
        List<String> tasks = []
        args.drop(1).each { String arg ->
            if (arg.startsWith('-P') || arg.startsWith('-D')) {
                String[] kv = arg.substring(2).split('=', 2)
                String value = kv.length > 1 ? kv[1] : ''
                if (arg.startsWith('-P')) {
                    props[kv[0]] = value
                } else {
                    System.setProperty(kv[0], value)
                }
            } else {
                tasks.add(arg)
            }
        }
        int exitCode = 0
        try {
            run(load(new File(args[0]), props), tasks)
            println '\nBUILD SUCCESSFUL'
        } catch (Exception e) {
            System.err.println('\nFAILURE: Build failed with an exception.\n')
            for (Throwable t = e; t != null; t = t.cause) {
                System.err.println("> ${t.message}")
            }
            System.err.println('\nBUILD FAILED')
            exitCode = 1
        }
        // Gradle's services leave non-daemon threads behind.
        System.exit(exitCode)
    }

    /** Creates and evaluates the build in a project directory.
     *
     * @param dir Root project directory.
     * @param props Gradle properties that override those of the root's {@code gradle.properties}.
     * @return Root project.
     */
    static Project load(File dir, Map<String, String> props) {
        File rootDir = dir.canonicalFile
        File settingsFile = new File(rootDir, 'settings.gradle')
        String settings = settingsFile.exists() ? settingsFile.text : ''
        Matcher nameMatch = settings =~ /rootProject\.name\s*=\s*['"]([^'"]+)['"]/
        Map<String, String> gradleProps = readProperties(new File(rootDir, 'gradle.properties')) + props

        Project root = ProjectBuilder.builder()
            .withProjectDir(rootDir)
            .withName(nameMatch.find() ? nameMatch.group(1) : rootDir.name)
            .withGradleUserHomeDir(new File(System.getenv('GRADLE_USER_HOME') ?: "${System.getProperty('user.home')}/.gradle".toString()))
            .build()
        useGradleProperties(root, gradleProps)

        Map<String, Project> projects = [(':'): root]
        Matcher includes = settings =~ /(?m)^\s*include\b(.*)$/
        while (includes.find()) {
            Matcher paths = includes.group(1) =~ /['"]:?([^'"]+)['"]/
            while (paths.find()) {
                List<String> segments = paths.group(1).split(':').toList()
                (1..segments.size()).each { int i ->
                    String path = ':' + segments.take(i).join(':')
                    if (!projects.containsKey(path)) {
                        projects[path] = ProjectBuilder.builder()
                            .withParent(projects[i == 1 ? ':' : ':' + segments.take(i - 1).join(':')])
                            .withProjectDir(new File(rootDir, segments.take(i).join('/')))
                            .withName(segments[i - 1])
                            .build()
                    }
                }
            }
        }

        VersionCatalog libs = versionCatalog(new File(rootDir, 'gradle/libs.versions.toml'))
        projects.values().each { Project project ->
            gradleProps.each { String key, String value ->
                switch (key) {
                    case 'version': project.version = value; break
                    case 'group': project.group = value; break
                    case 'description': project.description = value; break
                    default: project.extensions.extraProperties.set(key, value)
                }
            }
            if (libs) {
                // Runs after Gradle has added its own, empty, versionCatalogs extension.
                project.beforeEvaluate { Project p ->
                    Object catalogs = p.extensions.getByType(VersionCatalogsExtension)
                    field(DefaultDependenciesAccessors.DefaultVersionCatalogsExtension, 'catalogs').set(catalogs, [libs: libs])
                }
            }
        }
        projects.values().each { ((ProjectInternal) it).evaluate() }
        root
    }

    /** Runs tasks as Gradle would.
     *
     * @param root Root project of an evaluated build.
     * @param names A bare task name selects the task in every project having it, {@code :sub:task} the task of
     *   that project.
     * @throws GradleException when a task is not found or fails.
     */
    static void run(Project root, List<String> names) {
        Set<Task> scheduled = new LinkedHashSet<Task>()
        names.each { String name ->
            List<Task> found = (name.startsWith(':') ? [root.tasks.findByPath(name)] :
                root.allprojects.collect { Project p -> p.tasks.findByName(name) }).findAll() as List<Task>
            if (!found) {
                throw new GradleException("Task '${name}' not found in ${root}.")
            }
            found.each { schedule(it, scheduled) }
        }
        Set<Task> ordered = new LinkedHashSet<Task>()
        scheduled.each { order(it, scheduled, new HashSet<Task>(), ordered) }

        ordered.each { Task it ->
            TaskInternal task = (TaskInternal) it
            TaskStateInternal state = (TaskStateInternal) task.state
            if (!task.enabled || !task.onlyIf.isSatisfiedBy(task)) {
                println "> Task ${task.path} SKIPPED"
                state.outcome = TaskExecutionOutcome.SKIPPED
                return
            }
            println "> Task ${task.path}"
            try {
                createOutputLocations(task)
                task.actions.each { action -> action.execute(task) }
            } catch (Exception e) {
                throw new GradleException("Execution failed for task '${task.path}'.", e)
            }
            // Values mapped from a task's outputs can be read only once it has an outcome.
            state.outcome = TaskExecutionOutcome.EXECUTED
        }
    }

    private static void schedule(Task task, Set<Task> scheduled) {
        if (scheduled.add(task)) {
            task.taskDependencies.getDependencies(task).each { Task dep -> schedule(dep, scheduled) }
        }
    }

    private static void order(Task task, Set<Task> scheduled, Set<Task> visiting, Set<Task> ordered) {
        if (!ordered.contains(task) && visiting.add(task)) {
            // Like Gradle, dependencies run in the order of their paths.
            Set<Task> before = new TreeSet<Task>(task.taskDependencies.getDependencies(task))
            before.addAll(task.mustRunAfter.getDependencies(task).findAll { Task t -> scheduled.contains(t) })
            before.each { Task t -> order(t, scheduled, visiting, ordered) }
            ordered.add(task)
        }
    }

    /** Like Gradle, makes output directories and the parent directories of output files before a task runs.
     */
    private static void createOutputLocations(TaskInternal task) {
        PropertyWalker walker = ((ProjectInternal) task.project).services.get(PropertyWalker)
        TaskPropertyUtils.visitProperties(walker, task, new PropertyVisitor() {
            @Override
            void visitOutputFileProperty(String name, boolean optional, PropertyValue value, OutputFilePropertyType type) {
                Object location = value.call()
                if (location instanceof Provider) {
                    location = ((Provider) location).orNull
                }
                if (location != null) {
                    task.project.files(location).each { File f ->
                        (type.outputType == TreeType.DIRECTORY ? f : f.parentFile).mkdirs()
                    }
                }
            }
        })
    }

    private static Map<String, String> readProperties(File file) {
        Properties props = new Properties()
        if (file.exists()) {
            file.withInputStream { props.load(it) }
        }
        (Map<String, String>) props
    }

    /** ProjectBuilder's build has empty Gradle properties: the service instance is replaced by one over the given
     * values.
     */
    private static void useGradleProperties(Project root, Map<String, String> props) {
        Object build = ((ProjectInternal) root).owner.owner
        Object registry = field(build.getClass(), 'buildServices').get(build)
        Object ownServices = field(DefaultServiceRegistry, 'ownServices').get(registry)
        Object provider = ((Map<Class, List>) field(ownServices.getClass(), 'providersByType').get(ownServices))
            .get(GradleProperties)[0]
        field(Class.forName(DefaultServiceRegistry.name + '$ManagedObjectServiceProvider'), 'instance').set(
            provider,
            [
                find           : { String key -> props[key] },
                mergeProperties: { Map<String, Object> more -> ((Map<String, Object>) props) + more },
                getProperties  : { -> props }
            ] as GradleProperties
        )
    }

    private static Field field(Class type, String name) {
        Field f = type.getDeclaredField(name)
        f.accessible = true
        f
    }

    /** Reads the {@code [versions]} table into the {@code libs} catalog; aliases match as in Gradle, with
     * {@code -} and {@code _} taken as {@code .}.
     */
    private static VersionCatalog versionCatalog(File toml) {
        if (!toml.exists()) {
            return null
        }
        Map<String, String> versions = [:]
        boolean inVersions = false
        toml.eachLine { String line ->
            Matcher table = line =~ /^\s*\[([^\]]*)\]/
            if (table.find()) {
                inVersions = table.group(1).trim() == 'versions'
            } else if (inVersions) {
                Matcher entry = line =~ /^\s*["']?([-_.a-zA-Z0-9]+)["']?\s*=\s*["']([^"']*)["']/
                if (entry.find()) {
                    versions[alias(entry.group(1))] = entry.group(2)
                }
            }
        }
        [
            getName    : { -> 'libs' },
            findVersion: { String name ->
                Optional.ofNullable(versions[alias(name)]).map { String v -> DefaultImmutableVersionConstraint.of(v) }
            }
        ] as VersionCatalog
    }

    private static String alias(String name) {
        name.replaceAll('[-_]', '.')
    }
}
