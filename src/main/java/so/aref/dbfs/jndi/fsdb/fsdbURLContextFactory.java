/*
 * JNDI calls getObjectInstance when a name starts with the fsdb scheme, as in Example's lookup.
 * obj, name and nameCtx are ignored, and the context is built from the environment alone.
 */
package so.aref.dbfs.jndi.fsdb;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * URL context factory for the "fsdb" scheme. JNDI finds it as
 * &lt;prefix&gt;.fsdb.fsdbURLContextFactory with the prefix so.aref.dbfs.jndi, which jndi.properties
 * sets in java.naming.factory.url.pkgs.
 */
public class fsdbURLContextFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        return fsdbURLContext.createContext(environment);
    }

}
