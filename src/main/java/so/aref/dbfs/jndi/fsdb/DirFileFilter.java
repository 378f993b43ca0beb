/*
 * Accepts only directories, so package folders can be found during class scanning.
 */
package so.aref.dbfs.jndi.fsdb;

import java.io.File;
import java.io.FileFilter;

class DirFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }

}
