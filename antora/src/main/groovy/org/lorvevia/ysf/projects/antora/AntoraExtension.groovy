/*
 * Holds the Gradle configuration for building Antora documentation: title, component name, start
 * document, source directory, warning patterns to ignore, script extensions and whether legacy
 * documentation is kept. Values live in lazy Gradle properties and providers, so nothing is
 * resolved until something reads them. Two token filters are exposed for copy specs. The one with
 * '##' delimiters is pre-seeded with version, component, start-document and title tokens, while
 * the one with '@@' starts empty. The legacy-versions provider reads a file under the root
 * directory only when queried.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic

import java.util.regex.Pattern

import org.apache.tools.ant.filters.ReplaceTokens
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.lorvevia.grolifant5.api.core.ConfigCacheSafeOperations
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils

/** Extension for asciidoc/antora documentation.
 *
 */
@CompileStatic
class AntoraExtension {

    final static public String NAME = 'antora'
    final static public String API_DOCS_SECTION = 'API Documentation'
    final static public String CHANGELOG_SECTION = 'Changelog'
    final static public String LEGACY_DOCS_SECTION = 'Legacy Documentation'

    /**
     * antoraYmlFilter substitutes '##'-delimited tokens and is seeded in the constructor;
     * antoraSourceFilter substitutes '@@'-delimited tokens and holds none until a build adds them.
     */
    final CopyFilter antoraYmlFilter
    final CopyFilter antoraSourceFilter

    private final ConfigCacheSafeOperations ccso
    private final Property<String> title
    private final Property<File> srcDir
    private final Property<String> component
    private final Property<String> startDoc
    private final ListProperty<Pattern> ignoreWarnings
    private final Property<Boolean> preserveLegacyDocs
    private final Provider<List<String>> preservedLegacyVersions
    private final ListProperty<String> antoraExtensions

    @CompileStatic
    static class CopyFilter {

        /**
         * Start and end delimiters are the same string, so with '##' the text '##TITLE##' is
         * replaced by the TITLE token.
         */
        private final String start
        private final String end
        private final ConfigCacheSafeOperations ccso
        /**
         * Values may be any object, including providers; they are turned into strings only when
         * getTokens runs.
         */
        private final Map<String, Object> unresolvedTokens = [:]

        private CopyFilter(final ConfigCacheSafeOperations ccso, final String delimiter) {
            this.ccso = ccso
            this.start = delimiter
            this.end = delimiter
        }

        String getStartToken() {
            this.start
        }

        String getEndToken() {
            this.end
        }

        /**
         * Later calls overwrite earlier entries that have the same key.
         */
        void tokens(final Map<String, ?> tok) {
            this.unresolvedTokens.putAll(tok)
        }

        /**
         * The provider is kept unresolved and queried only inside getTokens.
         */
        void tokens(Provider<Map<String, Object>> tokProvider) {
            tokenProviders.add(tokProvider)
        }

        /**
         * Builds a new map on every call: static tokens first, then each provider's map in the
         * order it was added. A provider key therefore overrides a static token with the same
         * name.
         */
        Map<String, String> getTokens() {
            Map map = this.ccso.stringTools().stringizeValues(this.unresolvedTokens)
            this.tokenProviders.each {
                map.putAll(this.ccso.stringTools().stringizeValues(it.get()))
            }
            map
        }

        /**
         * The token map is computed when this method is called, not when the copy runs, so tokens
         * added afterwards do not reach this spec.
         */
        CopySpec addFilter(final CopySpec spec) {
            spec.filter(
                [
                    beginToken: this.getStartToken(),
                    endToken: this.getEndToken(),
                    tokens: this.getTokens()
                ],
                ReplaceTokens
            )
        }

        /**
         * Groovy runs field initialisers before the constructor body, so this list exists before
         * any tokens(Provider) call even though it is declared last.
         */
        private final List<Provider<Map<String, Object>>> tokenProviders = []
    }

    AntoraExtension(final Project project) {
        this.ccso = ConfigCacheSafeOperations.from(project)
        this.title = project.objects.property(String)
        this.component = project.objects.property(String)
        // Defaults: the component is the root project name, the start document is 'index.adoc',
        // sources are in 'docs' under the root directory, no warnings are ignored and legacy docs
        // are preserved.
        this.component.set(project.rootProject.name)
        this.startDoc = project.objects.property(String)
        this.startDoc.set('index.adoc')
        this.srcDir = project.objects.property(File)
        this.srcDir.set(new File(project.rootDir, 'docs'))
        this.antoraYmlFilter = new CopyFilter(this.ccso, '##')
        this.antoraSourceFilter = new CopyFilter(this.ccso, '@@')
        this.antoraExtensions = project.objects.listProperty(String)
        this.ignoreWarnings = project.objects.listProperty(Pattern)
        this.ignoreWarnings.set([])
        this.preserveLegacyDocs = project.objects.property(Boolean)
        this.preserveLegacyDocs.set(true)

        // STARTDOC gets a 'ROOT:' prefix, so the default start document becomes 'ROOT:index.adoc'.
        // These providers are stringized only when getTokens runs.
        this.antoraYmlFilter.tokens(
            [
                VERSION: this.ccso.projectTools().versionProvider,
                COMPONENT: this.component,
                STARTDOC: this.startDoc.map { "ROOT:${it}".toString() },
                TITLE: this.title
            ]
        )

        // The mapping runs only when the provider is queried. If preservation is false it yields
        // an empty list, and any failure surfaces at query time rather than at configuration.
        this.preservedLegacyVersions = this.preserveLegacyDocs.map { preserve ->
            if (preserve) {
                // The path is resolved against the root project directory, not this project's
                // directory.
                File legacyVerFile = new File(project.rootDir, AntoraPlugin.SUBPATH_LEGACY_VERSIONS)
                if (!legacyVerFile.exists()) {
                    throw new GradleException(
                        "You have opted to preserve legacy documentation, but ${AntoraPlugin.SUBPATH_LEGACY_VERSIONS} does not exist. " +
                            'Add this file first or set ysfProject.antora.preserveLegacyDocumentation = false ' +
                            'in order to disable this error. WARNING: Once you have disabled migration, old ' +
                            'documentation cannot be recovered via the plugin.'
                    )
                }

                // The second argument is a closure that returns true for any input.
                return AntoraUtils.readDisplayedVersions(legacyVerFile, { true })
            } else {
                return [] as List<String>
            }
        }
    }

    /** Whether legacy documentation should be preserved.
     */
    Provider<Boolean> getPreserveLegacyDocumentation() {
        this.preserveLegacyDocs
    }

    void setPreserveLegacyDocumentation(boolean value) {
        this.preserveLegacyDocs.set(value)
    }

    Provider<List<String>> getPreservedLegacyVersions() {
        this.preservedLegacyVersions
    }

    Provider<String> getTitle() {
        this.title
    }

    /**
     * Accepts any object and hands it to stringTools to update the title property.
     */
    void setTitle(Object t) {
        this.ccso.stringTools().updateStringProperty(this.title, t)
    }

    Provider<String> getComponentName() {
        this.component
    }

    void setComponentName(Object name) {
        this.ccso.stringTools().updateStringProperty(this.component, name)
    }

    Provider<String> getRootStartDocument() {
        this.startDoc
    }

    void setRootStartDocument(Object name) {
        this.ccso.stringTools().updateStringProperty(this.startDoc, name)
    }

    Provider<File> getSourceDirectory() {
        this.srcDir
    }

    void setSourceDirectory(Object dir) {
        this.ccso.fsOperations().updateFileProperty(this.srcDir, dir)
    }

    /**
     * Each string is compiled right away, so an invalid regex throws at configuration time.
     * Patterns build up across calls and are never replaced.
     */
    void ignoreWarnings(List<String> patterns) {
        this.ignoreWarnings.addAll(patterns.collect { Pattern.compile(it) })
    }

    void ignoreWarnings(String... patterns) {
        this.ignoreWarnings.addAll(patterns.collect { Pattern.compile(it) })
    }

    Provider<List<Pattern>> getIgnoreWarnings() {
        this.ignoreWarnings
    }

    /**
     * Paths are appended in call order, and duplicates are not checked.
     */
    void scriptExtension(String path) {
        this.antoraExtensions.add(path)
    }

    Provider<List<String>> getScriptExtensions() {
        this.antoraExtensions
    }
}
