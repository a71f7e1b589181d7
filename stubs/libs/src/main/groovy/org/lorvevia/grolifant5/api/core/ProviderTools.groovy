/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): creates providers and
 * objects, and resolves a property by name from, in this order, the Gradle properties, the system
 * properties and the environment (name upper-cased, dots turned into underscores, so
 * ci.project.url reads CI_PROJECT_URL).
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.Named
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

import java.util.concurrent.Callable

@CompileStatic
class ProviderTools {

    ProviderTools(ProviderFactory providers, ObjectFactory objects) {
        this.providers = providers
        this.objects = objects
    }

    /** The Gradle property of that name.
     */
    Provider<String> gradleProperty(String name) {
        providers.gradleProperty(name)
    }

    /** The Gradle property, else the system property, else the environment variable.
     */
    Provider<String> resolveProperty(String name) {
        providers.gradleProperty(name)
            .orElse(providers.systemProperty(name))
            .orElse(providers.environmentVariable(name.toUpperCase(Locale.US).replace('.', '_')))
    }

    /** As {@link #resolveProperty(String)}, with a default when nothing is found.
     */
    Provider<String> resolveProperty(String name, String defaultValue) {
        resolveProperty(name).orElse(defaultValue)
    }

    <T> Provider<T> provider(Callable<? extends T> value) {
        providers.provider(value)
    }

    <T> T newInstance(Class<T> type, Object... params) {
        objects.newInstance(type, params)
    }

    <T extends Named> T named(Class<T> type, String name) {
        objects.named(type, name)
    }

    private final ProviderFactory providers
    private final ObjectFactory objects
}
