/*
 * Stand-in for the GitLab server's repository-tags API, serving on localhost what the plugins'
 * GitLab client calls: POST /api/v4/projects/{id}/repository/tags?tag_name=..&ref=.. makes a
 * lightweight tag at that ref (201 with the tag as JSON, 400 when the ref does not resolve or the
 * tag exists) and DELETE /api/v4/projects/{id}/repository/tags/{tag} removes it (204, or 404 when
 * there is none). Each project id maps to a local bare git repository; a request whose
 * Authorization header is not "Bearer <token>" gets 401, an unknown project 404.
 */
package org.lorvevia.ysf.projects.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.transform.CompileStatic
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

@CompileStatic
class GitlabTagsServer {

    private static final String PREFIX = '/api/v4/projects/'

    /** Starts serving on localhost.
     *
     * @param port Port to listen on; {@code 0} picks a free one.
     * @param token API token that requests must carry as {@code Authorization: Bearer <token>}.
     * @param repositories Bare git repository for each project id.
     */
    static GitlabTagsServer start(int port, String token, Map<String, File> repositories) {
        new GitlabTagsServer(port, token, repositories)
    }

    /** Serves until stopped: {@code <port> <token> <project id>=<bare repository> ...}.
     */
    static void main(String[] args) {
        println start(args[0].toInteger(), args[1], args.drop(2).collectEntries { String arg ->
            String[] kv = arg.split('=', 2)
            [(kv[0]): new File(kv[1])]
        } as Map<String, File>).url
    }

    /// Base URL of the server, e.g. {@code http://127.0.0.1:41234}.
    final String url

    void stop() {
        server.stop(0)
    }

    private GitlabTagsServer(int port, String token, Map<String, File> repositories) {
        this.token = token
        this.repositories = repositories
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext(PREFIX) { HttpExchange ex -> handle(ex) }
        server.start()
        url = "http://${server.address.address.hostAddress}:${server.address.port}".toString()
    }

    private void handle(HttpExchange ex) {
        ex.requestBody.bytes
        // Raw segments are decoded one by one, so an encoded project path such as group%2Fproj
        // stays one segment.
        final List<String> path = ex.requestURI.rawPath.substring(PREFIX.length()).split('/').collect {
            URLDecoder.decode(it, 'UTF-8')
        }
        final File dir = repositories[path[0]]
        if (ex.requestHeaders.getFirst('Authorization') != "Bearer ${token}".toString()) {
            reply(ex, 401, [message: '401 Unauthorized'])
        } else if (path.size() < 3 || path[1..2] != ['repository', 'tags'] || dir == null) {
            reply(ex, 404, [message: '404 Project Not Found'])
        } else {
            final Repository repo = new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()
            try {
                if (ex.requestMethod == 'POST' && path.size() == 3) {
                    create(ex, repo, query(ex)['tag_name'], query(ex)['ref'])
                } else if (ex.requestMethod == 'DELETE' && path.size() == 4) {
                    delete(ex, repo, path[3])
                } else {
                    reply(ex, 405, [message: '405 Method Not Allowed'])
                }
            } catch (IOException e) {
                // Without an answer the client would wait for ever.
                reply(ex, 500, [message: e.toString()])
            } finally {
                repo.close()
            }
        }
    }

    private void create(HttpExchange ex, Repository repo, String tag, String ref) {
        final ObjectId commit = ref ? repo.resolve("${ref}^{commit}") : null
        if (!tag || commit == null) {
            reply(ex, 400, [message: 'Target ref is invalid'])
        } else if (repo.exactRef(Constants.R_TAGS + tag) != null) {
            reply(ex, 400, [message: "Tag ${tag} already exists".toString()])
        } else {
            final RefUpdate update = repo.updateRef(Constants.R_TAGS + tag)
            update.newObjectId = commit
            final RefUpdate.Result result = update.update()
            if (result == RefUpdate.Result.NEW) {
                reply(ex, 201, [name: tag, message: null, target: commit.name, commit: [id: commit.name], protected: false])
            } else {
                reply(ex, 500, [message: "Could not create tag ${tag}: ${result}".toString()])
            }
        }
    }

    private void delete(HttpExchange ex, Repository repo, String tag) {
        if (repo.exactRef(Constants.R_TAGS + tag) == null) {
            reply(ex, 404, [message: '404 Tag Not Found'])
        } else {
            final RefUpdate update = repo.updateRef(Constants.R_TAGS + tag)
            update.forceUpdate = true
            final RefUpdate.Result result = update.delete()
            if (result == RefUpdate.Result.FORCED) {
                ex.sendResponseHeaders(204, -1)
                ex.close()
            } else {
                reply(ex, 500, [message: "Could not delete tag ${tag}: ${result}".toString()])
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        (ex.requestURI.rawQuery ?: '').split('&').findAll().collectEntries { String pair ->
            final List<String> kv = pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
            [(kv[0]): kv.size() > 1 ? kv[1] : '']
        }
    }

    private static void reply(HttpExchange ex, int status, Map<String, Object> body) {
        final byte[] json = JsonOutput.toJson(body).getBytes('UTF-8')
        ex.responseHeaders.set('Content-Type', 'application/json')
        ex.sendResponseHeaders(status, json.length)
        ex.responseBody.withCloseable { it.write(json) }
    }

    private final String token
    private final Map<String, File> repositories
    private final HttpServer server
}
