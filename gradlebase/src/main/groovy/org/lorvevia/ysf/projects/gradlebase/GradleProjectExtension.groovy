/*
 * Configures a Gradle plugin-development project. The constructor captures the plugin development
 * extension, the apiElements attributes and the dependency handler once. Later settings are
 * applied lazily to every plugin declaration through configureEach, so declarations added
 * afterwards are covered too. At construction it tags each plugin from the grolifant dependencies
 * on the main compile classpath, and it adds the minimum Gradle API attribute when that property
 * is set. ccMode and ipMode use the extra 'compatibility' property below Gradle 8.14 and the
 * declaration's own compatibility block otherwise.
 */
package org.lorvevia.ysf.projects.gradlebase

import groovy.transform.CompileDynamic
import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import java.util.regex.Pattern

import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.attributes.AttributeContainer
import org.gradle.api.attributes.plugin.GradlePluginApiVersion
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.plugin.compatibility.internal.groovy.CompatibilityProjectExtension
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.plugin.devel.PluginDeclaration
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.FileSystemOperations
import org.lorvevia.grolifant5.api.core.LegacyLevel
import org.lorvevia.grolifant5.api.core.ProviderTools
import org.lorvevia.grolifant5.api.core.StringTools
import org.lorvevia.grolifant5.api.core.Version
import org.lorvevia.ysf.projects.core.extensions.CoreExtension
import org.lorvevia.ysf.projects.core.plugins.JvmCorePlugin

/** Adds some additional configuration parameters for Gradle plugins
 *
 * Additional steps are performed if {@link BasePublishPlugin#MIN_GRADLE_PROPERTY} has been specified.
 */
@CompileStatic
class GradleProjectExtension {

    static final String NAME = 'gradleProject'

    private final GradlePluginDevelopmentExtension gradlePlugin
    /**
     * Not final because it is only assigned below Gradle 8.14; otherwise it stays null, which is
     * why ccMode and ipMode read it only under the same LegacyLevel check.
     */
    private CompatibilityProjectExtension compatibility
    private final AttributeContainer apiElementsAttributes
    private final ProviderTools providerTools
    private final StringTools stringTools
    private final FileSystemOperations fsOperations
    private final DependencyHandler dependencies
    private final CoreExtension ysfProject

    /**
     * Matches the whole name, which must be "grolifant", one character, a hyphen and anything
     * after, for example "grolifant5-core".
     */
    private static final Pattern IS_GROLIFANT = ~/^grolifant.-.*$/

    GradleProjectExtension(final Project project) {
        this.gradlePlugin = project.extensions.getByType(GradlePluginDevelopmentExtension)
        this.providerTools = ConfigCacheSafeOperations.from(project).providerTools()
        this.stringTools = ConfigCacheSafeOperations.from(project).stringTools()
        this.fsOperations = ConfigCacheSafeOperations.from(project).fsOperations()
        this.apiElementsAttributes = project.configurations.getByName('apiElements').attributes
        this.dependencies = project.dependencies
        this.ysfProject = CoreExtension.findExtension(project)

        // Read from the project's extra properties, so something else must have set
        // 'compatibility' there on older Gradle, or the cast fails at construction.
        if(LegacyLevel.PRE_8_14) {
            this.compatibility = (CompatibilityProjectExtension) project.extensions.extraProperties['compatibility']
        }

        // This only runs when the property is present, because the default argument of
        // addGradleApiAttribute resolves that same property.
        if (project.providers.gradleProperty(BasePublishPlugin.MIN_GRADLE_PROPERTY).present) {
            this.addGradleApiAttribute()
        }

        final String cfgName = project.extensions.getByType(SourceSetContainer).getByName(SourceSet.MAIN_SOURCE_SET_NAME).compileClasspathConfigurationName
        // Mapping the configuration provider defers the dependency scan until the tags are
        // queried, after build scripts have declared dependencies. For example, grolifant
        // dependencies at 5.1.0 and 5.2.0 give {"grolifant5", "grolifant"}.
        final Provider grolifantTags = project.configurations.named(cfgName).map { cfg ->
            final Set<Dependency> deps = cfg.allDependencies.findAll { Dependency d ->
                d.name.matches(IS_GROLIFANT)
            }

            if(deps) {
                final list = deps*.version.toSet().collect { v ->
                    final int major = Version.of(v as String).major
                    "grolifant${major}".toString()
                }.toSet()
                // A generic tag is added once at least one grolifant dependency exists; with none,
                // the empty set adds no tags.
                list.add('grolifant')
                return list
            } else {
                return Collections.emptySet()
            }
        }

        // configureEach covers plugin declarations made before and after this extension is
        // created.
        this.gradlePlugin.plugins.configureEach {
            it.tags.addAll((Provider<Set<String>>) grolifantTags)
        }
    }

    /** Set if all plugins are to be declared as having the same
     * feature status.
     *
     * @param flag {@code true} if the plugins support Gradle's configuration cache
     */
    void setCcCompatible(final boolean flag) {
        // Each call registers another action, and these run in registration order, so for any
        // plugin the last flag set is the one that remains.
        this.gradlePlugin.plugins.configureEach {
            ccMode(it, flag)
        }
    }

    /** Set if all plugins are to be declared as having the same
     * feature status.
     *
     * @param flag {@code true} if the plugins support Gradle's isolated projects
     */
    void setIsolatedProjectCompatible(final boolean flag) {
        this.gradlePlugin.plugins.configureEach {
            ipMode(it, flag)
        }
    }

    /** Adds an attribute to the {@code apiElements} configuration to indicate what
     * the minimum Gradle version is.
     *
     * @param apiVer Anything that can be resolved to a string. Default is to resolve to the
     *   {@link BasePublishPlugin#MIN_GRADLE_PROPERTY} property.
     */
    void addGradleApiAttribute(final Object apiVer = providerTools.gradleProperty(BasePublishPlugin.MIN_GRADLE_PROPERTY)) {
        // The string conversion and the creation of the named attribute value wait until the
        // attribute is read, so apiVer may be a provider resolved late.
        final Provider<GradlePluginApiVersion> gradleVer = stringTools.provideString(apiVer).map { it ->
            providerTools.named(GradlePluginApiVersion, it)
        }
        this.apiElementsAttributes.attributeProvider(GradlePluginApiVersion.GRADLE_PLUGIN_API_VERSION_ATTRIBUTE, gradleVer)
    }

    /** Adds a dependency on {@code org.lorvevia.lifecycles.all} in version
     * that this plugin is built against.
     *
     */
    void withLifeCycles() {
        // The version file is loaded through this class's class loader, so the version comes from
        // the resources shipped with this plugin rather than from the consuming build.
        final Properties props = fsOperations.loadPropertiesFromResource(
            JvmCorePlugin.VERSION_PROPERTIES,getClass().classLoader
        )
        final String ver = props['lifecycles'].toString()
        // This is added to compileOnly, so the lifecycles plugin is available for compiling but is
        // not exported as a runtime dependency of the built plugin.
        this.dependencies.add(
            JavaPlugin.COMPILE_ONLY_CONFIGURATION_NAME,
            providerTools.provider { ->
                "org.lorvevia.lifecycles.all:org.lorvevia.lifecycles.all.gradle.plugin:${ver}"
            }
        )
    }

    /** Add tags to all plugins in the project.
     *
     * @param moreTags Anything that can be turned into a set of string tags.
     */
    void tags(final Object... moreTags) {
        this.gradlePlugin.plugins.configureEach {
            // Null entries are dropped, and the conversion happens lazily for each plugin
            // declaration.
            it.tags.addAll(stringTools.provideStringsDropNull(moreTags.toList()))
        }
    }

    /**
     * Dynamic compilation is needed because the compatibility DSL names (features,
     * configurationCache) are resolved at runtime against different receivers depending on the
     * Gradle version.
     */
    @PackageScope
    @CompileDynamic
    final void ccMode(final PluginDeclaration plugin, final boolean value) {
        // Below 8.14 the compatibility helper stored in the constructor is called with the
        // declaration; otherwise the declaration's built-in compatibility block is used.
        if(LegacyLevel.PRE_8_14) {
            compatibility.call(plugin) {
                features {
                    configurationCache.set(value)
                }
            }
        } else {
            plugin.compatibility {
                features { configurationCache.set(value) }
            }
        }
    }

    @PackageScope
    @CompileDynamic
    final void ipMode(final PluginDeclaration plugin, final boolean value) {
        // This follows the same version split as ccMode but sets the isolated projects feature.
        if(LegacyLevel.PRE_8_14) {
            compatibility.call(plugin) {
                features {
                    isolatedProjects.set(value)
                }
            }
        } else {
            plugin.compatibility {
                features { isolatedProjects.set(value) }
            }
        }
    }
}
