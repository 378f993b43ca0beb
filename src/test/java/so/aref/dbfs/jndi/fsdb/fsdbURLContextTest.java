/*
 * Drives fsdbURLContext through a plain InitialContext using "fsdb:/" names. A JDBC URL after the
 * prefix resolves to the manager that accepts it, and null comes back when no manager does. A
 * bound manager Class produces a new instance on each lookup. The tests also cover the bind,
 * rebind, unbind and rename rules for names already taken. The last test checks that
 * getInstanceByURL still finds managers when its classes are loaded from a folder whose path
 * contains a space.
 */
package so.aref.dbfs.jndi.fsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.aref.dbfs.FSDatabase;
import so.aref.dbfs.derby.DerbyManager;
import so.aref.dbfs.hsql.HSQLManager;

class fsdbURLContextTest {

    @Test
    void lookupFindsTheManagerThatAcceptsTheURL() throws NamingException {
        Context ctx = new InitialContext();
        // The lookup is repeated to check that a second resolution of the same URL also yields an
        // HSQLManager.
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/jdbc:hsqldb:mem:x"));
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/jdbc:hsqldb:mem:x"));
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/jdbc:derby:memory:y"));
        // No manager accepts a PostgreSQL URL, and the lookup returns null instead of throwing.
        assertNull(ctx.lookup("fsdb:/jdbc:postgresql://localhost/z"));
    }

    @Test
    void boundManagerClassesCanBeReboundUnboundAndRenamed() throws NamingException {
        Context ctx = new InitialContext();
        ctx.bind("fsdb:/mine", HSQLManager.class);
        Object first = ctx.lookup("fsdb:/mine");
        assertInstanceOf(HSQLManager.class, first);
        // A bound Class is instantiated on every lookup, so two lookups return different objects.
        assertNotSame(first, ctx.lookup("fsdb:/mine"));
        // bind refuses a name that is already bound, while rebind below replaces the binding.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("fsdb:/mine", DerbyManager.class));

        ctx.rebind("fsdb:/mine", DerbyManager.class);
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/mine"));
        // unbind frees the name, so the following bind succeeds.
        ctx.unbind("fsdb:/mine");
        ctx.bind("fsdb:/mine", HSQLManager.class);
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/mine"));

        ctx.rename("fsdb:/mine", "fsdb:/yours");
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/yours"));
        // After a rename, the old name is unbound and looks up as null rather than throwing.
        assertNull(ctx.lookup("fsdb:/mine"));
        ctx.bind("fsdb:/theirs", DerbyManager.class);
        // Renaming onto a taken name throws, and the checks below show that both bindings are left
        // unchanged.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("fsdb:/yours", "fsdb:/theirs"));
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/yours"));
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/theirs"));

        ctx.bind("fsdb:/plain", "value");
        // A bound value that is not a Class is returned as it was bound.
        assertEquals("value", ctx.lookup("fsdb:/plain"));
    }

    @Test
    void lookupCrawlsAClassFolderWhosePathHasASpace(@TempDir Path dir) throws Exception {
        Path classes = Path.of(FSDatabase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = dir.resolve("class folder");
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk lists a directory before its contents, so Files.copy creates each
            // directory before any file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(classes.relativize(file).toString()));
            }
        }
        // With the platform class loader as parent, the dbfs classes come only from the copied
        // folder and not from the test class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {copy.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Object found = loader.loadClass(fsdbURLContext.class.getName())
                .getMethod("getInstanceByURL", String.class).invoke(null, "jdbc:hsqldb:mem:x");
            // The class loaded from the copy is a different Class object from the test's
            // HSQLManager, so the check compares class names instead of using instanceof.
            assertEquals(HSQLManager.class.getName(), found.getClass().getName());
        }
    }
}
