/*
 * Builds a redirects file for the Antora site. The file starts with a copy of the fixed redirects
 * file, followed by redirect rules generated from the displayed-versions file. The two source
 * files are registered as inputs through SHA-256 hashes of their text, so edits to either file
 * make the task stale.
 */
package org.lorvevia.ysf.projects.antora

import groovy.transform.CompileStatic
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.lorvevia.grolifant5.api.core.StringTools
import org.lorvevia.grolifant5.api.core.Version
import org.lorvevia.grolifant5.api.core.runnable.GrolifantDefaultTask
import org.lorvevia.ysf.projects.antora.internal.AntoraUtils

@CompileStatic
class GenerateAutoRedirects extends GrolifantDefaultTask {

    private final String prefix
    private final RegularFileProperty output
    private final RegularFileProperty fixedRedirects
    private final RegularFileProperty displayedVersions

    GenerateAutoRedirects() {
        final Directory dir = project.layout.projectDirectory
        this.fixedRedirects = project.objects.fileProperty().value(dir.file(AntoraBasePlugin.ROOT_SUBPATH + '/redirects.txt'))
        this.displayedVersions = project.objects.fileProperty().value(dir.file(AntoraPlugin.SUBPATH_DISPLAY_VERSIONS))
        this.output = project.objects.fileProperty().value(project.layout.buildDirectory.file(AntoraBasePlugin.SUBPATH_ANTORA_REDIRECTS + '/_redirects'))
        // Every generated source and target path starts with this project-name prefix, for example
        // "/proj".
        this.prefix = "/${project.name}"

        // A missing file hashes to an empty string, so creating or deleting the file also changes
        // the input.
        inputs.property 'fixed' ,  { this.hashContent(this.fixedRedirects) }
        inputs.property 'displayed' ,  { this.hashContent(this.displayedVersions) }

    }

    @OutputFile
    Provider<RegularFile> getOutputFile() {
        this.output
    }

    @TaskAction
    void exec() {
        File target = outputFile.get().asFile
        File fr = this.fixedRedirects.get().asFile
        // When there are no fixed redirects, the output is still truncated, so the later append
        // never adds to stale content.
        if(fr.exists()) {
            target.text = fr.text
        } else {
            target.text = StringTools.EMPTY
        }

        File dv = this.displayedVersions.get().asFile
        // Without a displayed-versions file, only the fixed redirects are written.
        List<String> displayRedirects = dv.exists() ? activeRedirects(dv)  : Collections.EMPTY_LIST
        target.withWriterAppend { w ->
            displayRedirects.each { w.println it }
        }
    }

    private Provider<String> hashContent(RegularFileProperty rfp) {
        rfp.map { it.asFile.exists() ? it.asFile.text.sha256() : StringTools.EMPTY}
    }

    private List<String> activeRedirects(File versionsFile) {
        List<Version> versions = readVersions(versionsFile)
        final maxMajor = versions*.major.max()

        // The newest major version gets temporary (302) redirects, older ones permanent (301)
        versions.collectMany { Version v ->
            final redirectType = v.major == maxMajor ? '302' : '301'
            (v.patch-1..0).collect { patch ->
                "${this.prefix}/${v.major}.${v.minor}.${patch}/* ${this.prefix}/${v.version}/:splat ${redirectType}"
            }
        } as List<String>


    }

    @SuppressWarnings('UnnecessaryCollectCall')
    private List<Version> readVersions(File versionsFile) {
        // Versions with patch 0 have no earlier patches to redirect, so they are dropped. The rest
        // are sorted and reversed.
        AntoraUtils.readDisplayedVersions(versionsFile) { true }
            .collect { Version.of(it.trim()) }
            .findAll { it.patch > 0 }
            .sort()
            .reverse()
    }
}
