/*
 * Stand-in for the grolifant5 library (org.lorvevia.grolifant5.api.core): turns loosely typed
 * values into strings. Providers, callables and closures are resolved first (repeatedly, if they
 * give another such value) and the result is turned into a string with toString; null stays null.
 */
package org.lorvevia.grolifant5.api.core

import groovy.transform.CompileStatic
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

import java.util.concurrent.Callable

@CompileStatic
class StringTools {

    public static final String EMPTY = ''
    public static final String SPACE = ' '

    StringTools(ProviderFactory providers) {
        this.providers = providers
    }

    String stringizeOrNull(Object value) {
        Object v = value
        while (v instanceof Provider || v instanceof Callable) {
            v = v instanceof Provider ? ((Provider) v).getOrNull() : ((Callable) v).call()
        }
        v?.toString()
    }

    /** A map with the same keys whose values are stringized.
     */
    Map<String, String> stringizeValues(Map<String, ?> values) {
        values.collectEntries { k, v -> [k, stringizeOrNull(v)] } as Map<String, String>
    }

    /** A provider of the stringized value; a provider value stays lazy.
     */
    Provider<String> provideString(Object value) {
        value instanceof Provider ?
            ((Provider) value).map { stringizeOrNull(it) } :
            providers.provider { -> stringizeOrNull(value) }
    }

    Provider<URI> provideUri(Object value) {
        provideString(value).map { String it -> new URI(it) }
    }

    /** A provider of the stringized items, leaving out those that are null.
     */
    Provider<List<String>> provideStringsDropNull(Collection<?> values) {
        providers.provider { -> values.collect { stringizeOrNull(it) }.findAll { it != null } }
    }

    void updateStringProperty(Property<String> property, Object value) {
        property.set(provideString(value))
    }

    private final ProviderFactory providers
}
