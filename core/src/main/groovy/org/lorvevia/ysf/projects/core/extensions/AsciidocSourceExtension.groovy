/*
 * Builds the Asciidoc attribute map for a project as a lazily evaluated string-keyed map property.
 * The constructor seeds defaults: URLs from project properties with placeholder fallbacks, the
 * project version and group providers, and a JDK API link for the running JVM. It adds optional
 * keys only when the matching Gradle property is set. Build scripts then add entries through
 * attributes, setDiscordChannel or withGradleDocAttributes, and consumers read either the resolved
 * map or the provider itself. The grolifant version is looked up once in the constructor, so
 * documentation links added later use that captured value.
 */
package org.lorvevia.ysf.projects.core.extensions

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import org.gradle.api.GradleException
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations

@Slf4j
@CompileStatic
class AsciidocSourceExtension {
    final static String NAME = 'asciidoc'

    AsciidocSourceExtension(Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.attrs = project.objects.mapProperty(String, Object)
        // Whether each of these is present is checked only here in the constructor, so a property
        // set later adds no key.
        final minGradle = ccso.providerTools().gradleProperty('minGradleVersion')
        final gradleTestVersions = ccso.providerTools().gradleProperty('gradleTestVersions')
        final javaVer = ccso.providerTools().gradleProperty('javaLanguageVersion')

        final Map<String, Object> defaultAttrs = [
            'discord-join-link' : ccso.providerTools().resolveProperty(
                'ysf.discord.invite.url',
                'https://PLACE_HOLDER_DISCORD_INVITE_LINK.example'
            ),
            'gitlab-project-url': ccso.providerTools().resolveProperty(
                'ci.project.url',
                'https://PLACE_HOLDER_GITLAB_PROJECT_URL.example'
            ),
            'gradle-project-version' : ccso.projectTools().versionProvider,
            'gradle-project-group' : ccso.projectTools().groupProvider,
            'jdk-api': "https://docs.oracle.com/javase/${JavaVersion.current().majorVersion}/docs/api"
        ] as Map<String, Object>

        if (minGradle.present) {
            defaultAttrs.put('minimum-gradle-version', minGradle)
        }
        if (gradleTestVersions.present) {
            // A space is added after each comma, for example '7.0,8.5' becomes '7.0, 8.5'.
            defaultAttrs.put(
                'gradle-test-versions',
                gradleTestVersions.map { it.replaceAll(',', ', ') }
            )
        }
        if (javaVer.present) {
            defaultAttrs.put('minimum-java-version', javaVer)
        }

        this.attrs.set(defaultAttrs)

        // If the core extension cannot be found, or the lookup throws a GradleException, the
        // marker UNDEFINED is used and later ends up inside the grolifant-javadoc URL.
        try {
            this.grolifantVer = CoreExtension.findExtension(project).versionOf('grolifant')
        } catch (UnknownDomainObjectException e) {
            this.grolifantVer = UNDEFINED
        } catch (GradleException e) {
            this.grolifantVer = UNDEFINED
        }

        this.gradle = project.gradle
    }

    /** Set Discord channel .
     *
     */
    void setDiscordChannel(final String name) {
        // Calling this again replaces the earlier channel, because put overwrites an existing key.
        attrs.put('discord-project-channel', name)
    }

    /** Add attributes to configuration.
     *
     */
    void attributes(final Map<String, ?> attrs) {
        // Supplied keys replace existing entries, including the defaults set in the constructor.
        this.attrs.putAll(attrs)
    }

    /** Get all attributes.
     *
     */
    Map<String, Object> getAttributes() {
        // Resolves the property immediately; getAttributesProvider defers that evaluation.
        this.attrs.get()
    }

    /** Provides a map of all attributes.
     *
     */
    Provider<Map<String, Object>> getAttributesProvider() {
        this.attrs
    }

    /** Add some standard attributes for linking to Gradle documentation.
     *
     */
    void withGradleDocAttributes() {
        // Uses the version of the Gradle running this build.
        withGradleDocAttributes(gradle.gradleVersion)
    }

    /** Add some standard attributes for linking to Gradle documentation.
     *
     */
    void withGradleDocAttributes(final String gradleVersion) {
        // For example '8.5.1' becomes '8.5', and '8.5' stays '8.5'.
        final gradleVer = normaliseGradleVersion(gradleVersion)

        this.attributes(
            'gradle-javadoc': "https://docs.gradle.org/${gradleVer}/javadoc",
            'grolifant-javadoc': "${GitlabCoreExtension.YSF_BASE_URL}/grolifant/${this.grolifantVer}/api/org/lorvevia/grolifant/api",
            'gradle-dsl': "https://docs.gradle.org/${gradleVer}/dsl"
        )
    }

    /** Reduces a Gradle version to its major and minor parts.
     */
    private String normaliseGradleVersion(final String gradleVer) {
        // split takes a regex, so the dot is escaped; a version with no dot is returned unchanged.
        gradleVer.split('\\.').take(2).join('.')
    }

    private final MapProperty<String, Object> attrs
    private final ConfigCacheSafeOperations ccso
    private final Gradle gradle
    /**
     * Set once in the constructor to either the looked-up version or UNDEFINED.
     */
    private final String grolifantVer
    private static final String UNDEFINED = 'UNDEFINED'
}
