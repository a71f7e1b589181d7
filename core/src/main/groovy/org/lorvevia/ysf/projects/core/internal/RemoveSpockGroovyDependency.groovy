/*
 * A component metadata rule that removes every org.codehaus.groovy dependency from each variant of
 * the components it is applied to, so that group is not pulled in transitively through them.
 */
package org.lorvevia.ysf.projects.core.internal

import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule
import org.gradle.api.artifacts.DirectDependenciesMetadata

/**
 * The rule keeps no state and takes no parameters, so Gradle can cache its result.
 */
@CacheableRule
abstract class RemoveSpockGroovyDependency implements ComponentMetadataRule {
    @Override
    void execute(ComponentMetadataContext context) {
        context.details.allVariants { variant ->
            variant.withDependencies { DirectDependenciesMetadata dependencies ->
                dependencies.removeAll { it.group in ['org.codehaus.groovy'] }
            }
        }
    }
}
