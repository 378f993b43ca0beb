package so.aref.dbfs.jndi.fsdb;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

import so.aref.dbfs.derby.DerbyManager;
import so.aref.dbfs.hsql.HSQLManager;

class fsdbURLContextTest {

    @Test
    void lookupFindsTheManagerThatAcceptsTheURL() throws NamingException {
        Context ctx = new InitialContext();
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/jdbc:hsqldb:mem:x"));
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/jdbc:hsqldb:mem:x"));
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/jdbc:derby:memory:y"));
        assertNull(ctx.lookup("fsdb:/jdbc:postgresql://localhost/z"));
    }

    @Test
    void boundManagerClassesCanBeReboundUnboundAndRenamed() throws NamingException {
        Context ctx = new InitialContext();
        ctx.bind("fsdb:/mine", HSQLManager.class);
        Object first = ctx.lookup("fsdb:/mine");
        assertInstanceOf(HSQLManager.class, first);
        assertNotSame(first, ctx.lookup("fsdb:/mine"));
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("fsdb:/mine", DerbyManager.class));

        ctx.rebind("fsdb:/mine", DerbyManager.class);
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/mine"));
        ctx.unbind("fsdb:/mine");
        ctx.bind("fsdb:/mine", HSQLManager.class);
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/mine"));

        ctx.rename("fsdb:/mine", "fsdb:/yours");
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/yours"));
        assertNull(ctx.lookup("fsdb:/mine"));
        ctx.bind("fsdb:/theirs", DerbyManager.class);
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("fsdb:/yours", "fsdb:/theirs"));
        assertInstanceOf(HSQLManager.class, ctx.lookup("fsdb:/yours"));
        assertInstanceOf(DerbyManager.class, ctx.lookup("fsdb:/theirs"));
    }
}
