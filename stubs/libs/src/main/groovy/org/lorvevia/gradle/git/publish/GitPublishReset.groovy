/*
 * Stand-in for the git-publish library (org.lorvevia.gradle.git.publish): the reset-and-sync task.
 * It clones the publication's branch into the work directory, or starts that branch anew when the
 * repository lacks it, deletes every file but .git and what the preserve patterns match (a matched
 * directory keeps all it holds), and then copies the contents in.
 */
package org.lorvevia.gradle.git.publish

import groovy.transform.CompileStatic
import groovy.io.FileType
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.gradle.api.file.FileVisitDetails
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.util.PatternFilterable
import org.gradle.api.tasks.util.PatternSet

@CompileStatic
class GitPublishReset extends Copy {

    @Internal
    GitPublication publication

    GitPublishReset() {
        outputs.upToDateWhen { false }
    }

    @Override
    @TaskAction
    protected void copy() {
        final File dir = destinationDir
        final String uri = publication.repoURI.get()
        final String branch = publication.branch.get()
        final String ref = "refs/heads/${branch}".toString()
        project.delete(dir)
        final boolean present = publication.authorised(Git.lsRemoteRepository().setRemote(uri).setHeads(true))
            .call()*.name.contains(ref)
        final Git git = present ?
            publication.authorised(Git.cloneRepository().setURI(uri).setDirectory(dir)
                .setBranch(ref).setBranchesToClone([ref])).call() :
            Git.init().setDirectory(dir).setInitialBranch(branch).call()
        git.close()

        // A tree visit also reports the directories on the way to a match, which a tree excluding
        // the same patterns reports as well; what remains is what the patterns match.
        final Set<String> kept = []
        for (PatternFilterable patterns : publication.preserved.get()) {
            kept.addAll(visit(dir, patterns) - visit(dir, new PatternSet().exclude(patterns.includes)))
        }
        final Path root = dir.toPath()
        dir.eachFileRecurse(FileType.FILES) { File file ->
            final List<String> names = root.relativize(file.toPath()).collect { Path p -> p.toString() }
            if (names[0] != '.git' && !(1..names.size()).any { int n -> kept.contains(names.take(n).join('/')) }) {
                file.delete()
            }
        }
        super.copy()
    }

    private Set<String> visit(File dir, PatternFilterable patterns) {
        final Set<String> paths = []
        project.fileTree(dir).matching(patterns).visit { FileVisitDetails fvd -> paths.add(fvd.path) }
        paths
    }
}
