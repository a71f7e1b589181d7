/*
 * Stand-in for the plugin-compatibility helper of Gradle's plugin publishing (used below Gradle
 * 8.14): call(declaration) { features { configurationCache.set(..); isolatedProjects.set(..) } }
 * records the feature flags for that plugin declaration, kept by plugin name.
 */
package org.gradle.plugin.compatibility.internal.groovy

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.plugin.devel.PluginDeclaration

@CompileStatic
class CompatibilityProjectExtension {
    final Map<String, Compatibility> declarations = [:]
    private final ObjectFactory objects

    CompatibilityProjectExtension(ObjectFactory objects) {
        this.objects = objects
    }

    void call(PluginDeclaration plugin, @DelegatesTo(value = Compatibility, strategy = Closure.DELEGATE_FIRST) Closure configurator) {
        configurator.rehydrate(declarations.computeIfAbsent(plugin.name) { new Compatibility(objects) }, this, this).call()
    }

    /** The compatibility block of one plugin declaration. */
    static class Compatibility {
        final Features features

        Compatibility(ObjectFactory objects) {
            this.features = new Features(objects)
        }

        void features(@DelegatesTo(value = Features, strategy = Closure.DELEGATE_FIRST) Closure configurator) {
            configurator.rehydrate(features, this, this).call()
        }
    }

    /** The Gradle features a plugin declares itself compatible with. */
    static class Features {
        final Property<Boolean> configurationCache
        final Property<Boolean> isolatedProjects

        Features(ObjectFactory objects) {
            this.configurationCache = objects.property(Boolean)
            this.isolatedProjects = objects.property(Boolean)
        }
    }
}
