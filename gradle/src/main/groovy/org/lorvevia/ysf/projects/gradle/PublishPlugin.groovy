/*
 * Sets up a Gradle plugin project's compatibility tests by applying the base publishing plugin and
 * the gradletest plugin, then adding a second test set that targets Gradle 9 on JDK 17. Gradle
 * properties choose the Gradle versions to test: the minimum version goes to the main test set,
 * and a comma-separated list is split by major version between the main and Gradle 9 sets.
 */
package org.lorvevia.ysf.projects.gradle

import groovy.transform.CompileStatic
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.lorvevia.gradle.gradletest.GradleTestSet
import org.lorvevia.gradle.gradletest.GradleTestSetExtension
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.grolifant5.api.core.ConfigurationPhaseOperations
import org.lorvevia.grolifant5.api.core.ProviderTools
import org.lorvevia.ysf.projects.gradlebase.BasePublishPlugin

@CompileStatic
class PublishPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.tap {
            apply(BasePublishPlugin)
            // Applied before the extension lookups below, which need the GradleTestSetExtension
            // and its 'main' test set to exist already.
            apply('org.lorvevia.gradletest')
        }

        // CodeNarc is disabled for the GradleTest source set.
        ConfigurationPhaseOperations.from(project).taskTools().whenNamed('codenarcGradleTest') {
            it.enabled = false
        }

        GradleTestSet gradleTestMain = project.extensions.getByType(GradleTestSetExtension).testSets.getByName('main')
        String gradle9TestSetName = 'gradle9'
        // Registered lazily, so this block and the later configure calls run only when the set is
        // realized.
        NamedDomainObjectProvider<GradleTestSet> gradleTestV9 = project.extensions.getByType(GradleTestSetExtension).testSets.register(gradle9TestSetName) { GradleTestSet gts ->
            gts.jdk.useJdk(17)
            gts.useCustomManifestPerVersion {
                it.useGradleApiVersion('9.0.0')
                it.useJdkVersion(17)
            }
        }

        // Handle custom Gradle versions that can be passed into test
        ProviderTools pt = ConfigCacheSafeOperations.from(project).providerTools()
        Provider<String> minGradle = pt.gradleProperty(BasePublishPlugin.MIN_GRADLE_PROPERTY)
        Provider<String> gradleTestVersions = pt.gradleProperty('gradleTestVersions')

        if (minGradle.present) {
            // Added to the main set whatever its major version is.
            gradleTestMain.versions minGradle.get()
        }

        if (gradleTestVersions.present) {
            String[] vers = gradleTestVersions.get().split(',')
            // Entries are not trimmed. For example, "7.6,8.10,9.0.0,6.9" sends 7.6 and 8.10 to
            // main and 9.0.0 to gradle9, and drops 6.9.
            Collection pre9 = vers.findAll { it.startsWith('7.') || it.startsWith('8.') }
            Collection post8 = vers.findAll { it.startsWith('9.') }
            pre9.each {
                gradleTestMain.versions it
            }
            post8.each { v ->
                gradleTestV9.configure { GradleTestSet gts ->
                    gts.versions v
                }
            }
        }
    }
}
