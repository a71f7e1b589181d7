/*
 * Stand-in for the JReleaser Gradle plugin's project DSL: licence, copyright, links, authors and
 * maintainers of the released project.
 */
package org.jreleaser.gradle.plugin.dsl.project

import groovy.transform.CompileStatic
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * Unlike JReleaser's project DSL, this stub has no links { } block method and holds only these
 * five fields.
 */
@CompileStatic
class Project {
    final Property<String> license
    final Property<String> copyright
    final Links links
    final ListProperty<String> authors
    final ListProperty<String> maintainers

    Project(ObjectFactory objects) {
        this.license = objects.property(String)
        this.copyright = objects.property(String)
        this.links = new Links(objects)
        this.authors = objects.listProperty(String)
        this.maintainers = objects.listProperty(String)
    }

    /** The project's web links. */
    static class Links {
        final Property<String> documentation
        final Property<String> bugTracker
        final Property<String> homepage

        Links(ObjectFactory objects) {
            this.documentation = objects.property(String)
            this.bugTracker = objects.property(String)
            this.homepage = objects.property(String)
        }
    }
}
