// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/** Records repositories and dependencies; the host prints them (its class path already holds the jars). */
public class MavenLibraryResolver implements ClassPathLibrary {
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://repo.maven.apache.org/maven2/";
    private final List<RemoteRepository> repositories = new ArrayList<>();
    private final List<Dependency> dependencies = new ArrayList<>();

    public void addRepository(RemoteRepository remoteRepository) { repositories.add(remoteRepository); }
    public void addDependency(Dependency dependency) { dependencies.add(dependency); }
    /** Not Paper API: for the host. */
    public List<RemoteRepository> repositories() { return List.copyOf(repositories); }
    public List<Dependency> dependencies() { return List.copyOf(dependencies); }
}
