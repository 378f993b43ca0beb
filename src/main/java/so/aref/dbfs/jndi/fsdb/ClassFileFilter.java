/*
 * The suffix test is case-sensitive, so a file ending in .CLASS is rejected, while a directory
 * passes whatever its name.
 */
package so.aref.dbfs.jndi.fsdb;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts class files and directories, so callers get both the classes of a package folder and
 * its subpackage folders to crawl.
 */
class ClassFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().endsWith(".class");
    }

}
