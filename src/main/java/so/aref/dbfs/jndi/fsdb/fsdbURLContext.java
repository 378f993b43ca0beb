/*
 * Serves as a JNDI context that maps names to FSDatabase implementations found by scanning
 * compiled classes, plus plain objects stored in an in-memory map. lookup drops the first name
 * component and checks bindings. If the remaining name is not there, getInstanceByURL finds where
 * FSDatabase was loaded from and tries candidates through checkAcceptURL (jar) or crawlDBManager
 * (directory). The first subclass whose acceptURL accepts the name is returned, and its class is
 * cached for later lookups. bind, rebind, unbind and rename edit the same map, and createContext
 * always returns one static instance, so every caller of it shares those bindings and that
 * environment.
 */
package so.aref.dbfs.jndi.fsdb;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

import so.aref.dbfs.FSDatabase;

public class fsdbURLContext implements Context {

    /**
     * Suffix that marks compiled classes; its length (6) is also what checkAcceptURL cuts from an
     * entry path to get the class name.
     */
    private static final String S_CLASS = ".class";
    private static final String S_CRAWLDBMANAGER = "crawlDBManager";
    
    private static final Logger LOGGER = Logger.getLogger(fsdbURLContext.class.getName());
    
    /**
     * Method name passed to LOGGER.throwing so that failures inside lookup are recorded under
     * lookup.
     */
    private static final String LOOKUP = "lookup";

    /**
     * Shared instance with no environment: createContext returns it for any env, and lookup of an
     * empty name returns it too.
     */
    private static final fsdbURLContext publicContext = new fsdbURLContext(null);
    
    protected Hashtable myEnv = null;
    
    /**
     * Holds two kinds of value per atom: a Class cached by a URL scan, which lookup instantiates
     * anew on each call, or any other object stored by bind or rebind, which lookup returns as is.
     */
    protected Map<String, Object> bindings = new ConcurrentHashMap();

    /**
     * Clones the caller's table so later changes to it do not leak into this context's
     * environment.
     */
    fsdbURLContext(Hashtable inEnv) {
        myEnv = (inEnv != null)
                ? (Hashtable)inEnv.clone()
                : null;
    }

    /**
     * env has no effect on the result; every caller gets publicContext.
     */
    static fsdbURLContext createContext(Hashtable env) {
        return publicContext;
    }
    public Object lookup(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    /**
     * Works on the name after its first component, e.g. "fsdb/mydb" gives atom "mydb". A bound
     * non-Class value is returned directly, a cached Class yields a new instance, and an unknown
     * atom starts a class scan. Returns null rather than throwing when the scan finds no match or
     * instantiation fails.
     */
    public Object lookup(Name name) throws NamingException {
        if (name.isEmpty())
            return publicContext;
        Name nm = getMyComponents(name);
        String atom = nm.toString();        
        Object bound = bindings.get(atom);
        // Anything other than a Class is a bound object and is handed back without instantiation.
        if (bound != null && !(bound instanceof Class))
            return bound;
        Class<?> inter = (Class<?>)bound;
        Object result = null;
        if (atom != null) {
            if (inter == null) {
                try {
                    result = getInstanceByURL(atom);
                    if (result != null) {
                        inter = result.getClass();
                        // Caches the class, not the instance, so the next lookup of this atom
                        // skips the scan but still gets a fresh object from newInstance.
                        bindings.put(atom, inter);
                    }
                } catch(Exception ex) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    LOOKUP,
                                    ex);
                    // Any exception from the scan is reported as name not found; the original is
                    // only logged.
                    throw new NameNotFoundException(name + " not found");
                }
            } else {
                try {
                    // Needs an accessible no-argument constructor; each failure below is logged
                    // and leaves result null.
                    result = inter.newInstance();
                } catch (IllegalAccessException e) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    LOOKUP,
                                    e);
                } catch (InstantiationException e) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    LOOKUP,
                                    e);
                } catch (ExceptionInInitializerError e) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    LOOKUP,
                                    e);
                } catch (SecurityException e) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    LOOKUP,
                                    e);
                }
            }
        }
        return result;
    }    

    /**
     * Locates FSDatabase.class and tries the classes stored alongside it, returning the first
     * FSDatabase subclass whose acceptURL accepts urlStr. When several accept, the winner depends
     * on jar entry order or directory listing order. Returns null when nothing accepts, when the
     * location is neither a jar nor a file URL, or on I/O or URI errors.
     */
    public static FSDatabase getInstanceByURL(String urlStr) {
        try {
            URL url = FSDatabase.class.getResource("FSDatabase.class");
            
            ClassLoader loader = FSDatabase.class.getClassLoader();

            URLConnection con = url.openConnection();
            
            // Jar case: every non-directory entry ending in .class anywhere in the jar is a
            // candidate, not only those in FSDatabase's package.
            if (con instanceof JarURLConnection) {
                JarURLConnection juc = (JarURLConnection)con;
                JarFile jar = juc.getJarFile();
                Enumeration<JarEntry> entries = jar.entries();
                ZipEntry entry = null;
                while(entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().endsWith(S_CLASS)) {
                        FSDatabase result = checkAcceptURL(loader, entry, urlStr);
                        
                        if (result != null)
                            return result;
                    }
                }

                return null;
            } else {
                String protocol = url.getProtocol();
                
                // Directory case: only subfolders of FSDatabase's own folder are crawled, so
                // classes lying directly beside FSDatabase are never tried.
                if ("file".equals(protocol)) {
                    // toURI decodes the path, e.g. "%20" back to a space.
                    File file = new File(url.toURI());
    
                    File packageFile = file.getParentFile();
    
                    // Each subfolder name is appended to this package name, e.g. subfolder x
                    // becomes <package>.x, following the folder layout of compiled classes.
                    String currentPackage = FSDatabase.class.getPackage()
                                                            .getName();
    
                    File[] packages = packageFile.listFiles(new DirFileFilter());
    
                    for (int i = 0; i < packages.length; i++) {
                        FSDatabase result = crawlDBManager(
                                                currentPackage + "." + packages[i].getName(),
                                                packages[i],
                                                urlStr);
    
                        if (result != null)
                            return result;
                    }
                    return null;
                } else {
                    return null;
                }
            }
        } catch(IOException | URISyntaxException ex) {
            LOGGER.throwing(fsdbURLContext.class.getName(),
                            "getInstanceByURL",
                            ex);
            return null;
        }
    }

    /**
     * Walks packageFolder recursively and returns the first acceptable candidate; null means
     * nothing in the tree accepted url. Each entry ClassFileFilter passes is mapped to a class
     * name under currentPackage. Entries that are not plain files are crawled as subpackages,
     * depth-first, before later siblings.
     */
    public static FSDatabase crawlDBManager(String currentPackage, File packageFolder, String url) {
        File[] files = packageFolder.listFiles(new ClassFileFilter());

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                try {
                    String className = currentPackage;

                    // Cuts at the last ".class", e.g. file Foo.class under package p.q gives
                    // p.q.Foo.
                    className += "."
                                 + files[i].getName().substring(0,
                                         files[i].getName().lastIndexOf(S_CLASS));

                    // initialize=false delays static initialisers until a class has passed the
                    // type checks and is instantiated.
                    Class<?> clazz = Class.forName(className,
                                                   false,
                                                   FSDatabase.class.getClassLoader());

                    // Keeps only non-interface subtypes of FSDatabase other than FSDatabase
                    // itself; anything else is skipped silently.
                    if (!clazz.isInterface()
                        && !FSDatabase.class.equals(clazz)
                        && FSDatabase.class.isAssignableFrom(clazz)) {
                        // newInstance also initialises the class on first use, so a failing static
                        // block surfaces as the ExceptionInInitializerError caught below.
                        FSDatabase fsDB = (FSDatabase) clazz.newInstance();

                        // A rejecting candidate is dropped and the loop moves on to the next file.
                        if (!fsDB.acceptURL(url))
                            continue;
                        
                        return fsDB;
                    }
                } catch (ClassNotFoundException ex) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    S_CRAWLDBMANAGER,
                                    ex);
                } catch (IllegalAccessException ex) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    S_CRAWLDBMANAGER,
                                    ex);
                } catch (InstantiationException ex) {

                } catch (ExceptionInInitializerError ex) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    S_CRAWLDBMANAGER,
                                    ex);
                } catch (SecurityException ex) {
                    LOGGER.throwing(fsdbURLContext.class.getName(),
                                    S_CRAWLDBMANAGER,
                                    ex);
                }
            } else {
                // Extends the package with the entry's name, so folder r inside p.q is crawled as
                // p.q.r.
                FSDatabase result = crawlDBManager(currentPackage + "." + files[i].getName(),
                                                   files[i],
                                                   url);

                if (result != null)
                    return result;
            }
        }

        return null;
    }
    
    /**
     * Turns a jar entry path into a class name and instantiates it if it is a concrete FSDatabase
     * subtype. Returns the instance only when acceptURL(url) is true; every other outcome is null.
     */
    public static FSDatabase checkAcceptURL(ClassLoader loader, ZipEntry zipEntry, String url) {
        String filePath = zipEntry.getName();
        
        // E.g. "a/b/Impl.class" loses its six-character suffix to give "a/b/Impl", and the
        // replaces below turn that into "a.b.Impl".
        String className = filePath.substring(0, filePath.length() - S_CLASS.length());

        className = className.replace('/', '.');
        // Backslashes are converted too, so entry names written with either separator map to the
        // same class name.
        className = className.replace('\\', '.');

        try {
            Class<?> clazz = Class.forName(className,
                                           false,
                                           loader);
            if (!clazz.isInterface()
                && !FSDatabase.class.equals(clazz)
                && FSDatabase.class.isAssignableFrom(clazz)) {
                FSDatabase fsDB = (FSDatabase) clazz.newInstance();

                if (!fsDB.acceptURL(url))
                    return null;

                return fsDB;
            } else {
                return null;
            }
        } catch (ClassNotFoundException ex) {
            LOGGER.throwing(fsdbURLContext.class.getName(),
                            "checkAcceptURL",
                            ex);
            return null;
        } catch (InstantiationException ex) {
            // An abstract subclass lands here, among other cases, and is skipped without logging.
            return null;
        } catch (IllegalAccessException ex) {
            LOGGER.throwing(fsdbURLContext.class.getName(),
                            "checkAcceptURL",
                            ex);
            return null;
        }
    }                                   

    // ----------------------------------------------------------------------
    // Utils
    // ----------------------------------------------------------------------
    protected Name getMyComponents(Name name) throws NamingException {
        // Drops the first component, e.g. "fsdb/mydb/x" becomes "mydb/x"; lookup, bind, rebind,
        // unbind and rename all work on what follows it.
        return name.getSuffix(1);
    }    

    // ----------------------------------------------------------------------
    // CRUD-Methods
    // ----------------------------------------------------------------------
    public void bind(String name, Object obj) throws NamingException {
        bind(new CompositeName(name), obj);
    }

    /**
     * The key is the first component left after getMyComponents, so the name needs at least two
     * components; any further components are ignored.
     */
    public void bind(Name name, Object obj) throws NamingException {
        
        if (name.isEmpty()) {
            throw new InvalidNameException("Cannot bind empty name");
        }

        Name nm = getMyComponents(name);
        String atom = nm.get(0);
        // Rejects an existing name early, before state conversion runs; putIfAbsent below repeats
        // the check atomically.
        Object inter = bindings.get(atom);
                
        if (atom != null) {
            if (inter != null) {
                throw new NameAlreadyBoundException(
                                    "Use rebind to override");
            } else {
                // getStateToBind lets state factories named in myEnv replace obj with the form to
                // store; with none configured, obj is kept.
                obj = NamingManager.getStateToBind(obj,
                                               new CompositeName().add(atom),
                                               this,
                                               myEnv);
                // putIfAbsent, so a concurrent bind of the same name is not overwritten.
                if (bindings.putIfAbsent(atom, obj) != null) {
                    throw new NameAlreadyBoundException(
                                        "Use rebind to override");
                }
            }
        }
    }
    
    public void rebind(String name, Object obj) throws NamingException {
        rebind(new CompositeName(name), obj);
    }

    /**
     * Uses the same key rule as bind but overwrites any existing value, including a class cached
     * by lookup.
     */
    public void rebind(Name name, Object obj) throws NamingException {
        
        if (name.isEmpty()) {
            throw new InvalidNameException("Cannot bind empty name");
        }

        Name nm = getMyComponents(name);
        String atom = nm.get(0);
                
        if (atom != null) {
            obj = NamingManager.getStateToBind(obj,
                                               new CompositeName().add(atom),
                                               this,
                                               myEnv);
            bindings.put(atom, obj);
        }
    }

    public void unbind(String name) throws NamingException {
        unbind(new CompositeName(name));
    }

    public void unbind(Name name) throws NamingException {
        
        if (name.isEmpty()) {
            throw new InvalidNameException("Cannot unbind empty name");
        }

        Name nm = getMyComponents(name);
        String atom = nm.get(0);
                
        if (atom != null) {
            // Removing an atom that is not bound is a silent no-op.
            bindings.remove(atom);
        }
    }
    
    public void rename(String oldname, String newname) throws NamingException {
        rename(new CompositeName(oldname), new CompositeName(newname));
    }

    /**
     * Both names lose their first component and must then have equal lengths. With one component
     * left, the value moves between keys in this map. With more, the first atoms must match, and
     * the rest is renamed inside the Context bound under that atom.
     */
    public void rename(Name oldname, Name newname) throws NamingException {
        
        if (oldname.isEmpty() || newname.isEmpty()) {
            throw new InvalidNameException("Cannot rename empty name");
        }

        Name oldnm = getMyComponents(oldname);
        Name newnm = getMyComponents(newname);

        // Simplistic implementation: support only rename within same context
        if (oldnm.size() != newnm.size()) {
            throw new OperationNotSupportedException(
                        "Do not support rename across different contexts");
        }

        String oldatom = oldnm.get(0);
        String newatom = newnm.get(0);

        if (oldnm.size() == 1) {
            
            // Rename at current level
            Object oldBinding = null;

            // Checked before the removal, so a clash leaves the old binding in place.
            if (bindings.get(newatom) != null) {
                throw new NameAlreadyBoundException(newname.toString() +
                                                    " is already bound");
            }

            // remove returns null for an absent name, which is how a missing source is detected.
            oldBinding = bindings.remove(oldatom);
            if (oldBinding == null) {
                throw new NameNotFoundException(oldname.toString() +
                                                " not bound");
            }

            bindings.put(newatom, oldBinding);
        } else {

            // Recursively pass on to child naming context
            if (!oldatom.equals(newatom)) {
                throw new OperationNotSupportedException(
                            "Do not support rename across different contexts");
            }
            Object inter = bindings.get(oldatom);

            // Only a bound Context can take the nested rename; a cached Class or a plain object
            // fails here.
            if (inter instanceof Context) {
                ((Context) inter).rename(
                                       oldnm.getSuffix(1), newnm.getSuffix(1));
            } else {
                throw new NotContextException(oldatom + " does not name a context");
            }
        }
    }
    
    // ----------------------------------------------------------------------
    // Unsupported operations
    // ----------------------------------------------------------------------
    
    public NamingEnumeration<NameClassPair> list(String name)
            throws NamingException {
        // Listing, subcontexts, links and name parsers are not provided; each of these methods
        // throws a bare NamingException.
        throw new NamingException();
    }

    public NamingEnumeration<NameClassPair> list(Name name)
            throws NamingException {
        throw new NamingException();
    }

    public NamingEnumeration<Binding> listBindings(String name)
            throws NamingException {
        throw new NamingException();
    }

    public NamingEnumeration<Binding> listBindings(Name name)
            throws NamingException {
        throw new NamingException();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new NamingException();
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new NamingException();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new NamingException();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new NamingException();
    }

    public Object lookupLink(String name) throws NamingException {

        throw new NamingException();
    }

    public Object lookupLink(Name name) throws NamingException {

        throw new NamingException();
    }

    public NameParser getNameParser(String name) throws NamingException {

        throw new NamingException();
    }

    public NameParser getNameParser(Name name) throws NamingException {

        throw new NamingException();
    }

    // ----------------------------------------------------------------------
    // Others
    // ----------------------------------------------------------------------

    public String composeName(String name, String prefix)
            throws NamingException {
        // E.g. composeName("mydb", "fsdb") gives "fsdb/mydb"; when one side is empty, the other is
        // returned unchanged.
        if (prefix.length() == 0) {
            return name;
        }
        if (name.length() == 0) {
            return prefix;
        }
        return prefix + "/" + name;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Clones prefix so that addAll does not alter the caller's Name.
        Name result = (Name) prefix.clone();

        // append the components of name one by one
        result.addAll(name);
        return result;
    }

    public String getNameInNamespace() throws NamingException {
        // Always the empty string, so names are treated as relative to the root of this namespace.
        return "";
    }
    
    public Object removeFromEnvironment(String propName) throws NamingException {
        if (myEnv == null) {
            return null;
        }
        
        // Copy-on-write: the removal goes into a fresh copy, so any table myEnv was shared with
        // stays unchanged.
        myEnv = (Hashtable)myEnv.clone();
        
        return myEnv.remove(propName);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Creates the table on first use and returns the previous value or null. When called on
        // publicContext, the change is seen by every caller of createContext.
        myEnv = (myEnv == null) ? new Hashtable(11, 0.75f)
                                : (Hashtable)myEnv.clone();
        
        return myEnv.put(propName, propVal);
    }

    public Hashtable<?,?> getEnvironment() throws NamingException {
        // Hands out a copy so callers cannot change myEnv through the result; an empty table is
        // returned when none is set.
        return (myEnv == null) ? new Hashtable(5, 0.75f)
                               : (Hashtable)myEnv.clone();
    }
    
    /**
     * Nothing is released; bindings and environment remain usable after close.
     */
    public void close() throws NamingException {
        
    }

   
}
