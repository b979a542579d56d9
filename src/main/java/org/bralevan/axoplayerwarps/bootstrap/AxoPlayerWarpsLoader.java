/*
 * Supplies the plugin's runtime libraries at load time. A Maven resolver pointed at the Central
 * default mirror is given a connection pool and four JDBC drivers, then handed to the classpath
 * builder as the plugin's library source.
 */
package org.bralevan.axoplayerwarps.bootstrap;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public final class AxoPlayerWarpsLoader implements PluginLoader {

    // Dependencies are added without an explicit scope.
    private static final String COMPILE_SCOPE = null;

    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
            "paper-central",
            "default",
            MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR
        ).build());

        add(resolver, "com.zaxxer:HikariCP:7.0.2");
        add(resolver, "org.xerial:sqlite-jdbc:3.50.3.0");
        add(resolver, "com.mysql:mysql-connector-j:9.4.0");
        add(resolver, "org.mariadb.jdbc:mariadb-java-client:3.5.4");
        add(resolver, "org.postgresql:postgresql:42.7.7");

        classpathBuilder.addLibrary(resolver);
    }

    private static void add(MavenLibraryResolver resolver, String coordinates) {
        // A null scope leaves the dependency's scope unset. Coordinates must be in
        // group:artifact:version form, which DefaultArtifact parses.
        resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), COMPILE_SCOPE));
    }
}
