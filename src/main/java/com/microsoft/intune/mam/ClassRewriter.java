/*
 * Writes compiled classes from one input, either a directory of class files or a jar, to an output
 * location, taking each class's contents from a Javassist ClassPool. Class names are listed from
 * the input and from any classes registered with addClass. In incremental mode the directory
 * listing keeps only files in changedFiles. getClasses resolves those names in the pool and caches
 * the result. transform writes directories as individual class files plus a copy of META-INF, and
 * writes jars as a new jar with each input .class entry re-serialized from the pool and the added
 * classes appended. In incremental mode jars are neither listed nor written, and verifyClasses
 * loads every listed class through a Javassist Loader, logging load failures instead of throwing
 * them.
 */
package com.microsoft.intune.mam;

import com.microsoft.intune.mam.model.ClassName;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Loader;
import javassist.NotFoundException;

public class ClassRewriter {
    private static final Logger logger = Logger.getLogger(ClassRewriter.class.getName());
    private final File inputFile;
    private final File outputFile;
    /**
     * Null means a full build; when set, only directory class files whose File is in this set are
     * listed.
     */
    @javax.annotation.Nullable
    private final Set<File> changedFiles;
    /**
     * Pool that produced loadedClasses; getClasses compares against it to decide whether the cache
     * still applies.
     */
    @javax.annotation.Nullable
    private ClassPool classPool;
    /**
     * Names registered through addClass; they are appended to every listing and written as extra
     * jar entries.
     */
    private List<ClassName> addedClasses = new ArrayList<>();
    /**
     * Cache filled by getClasses; addClass resets it to null so the next call picks up the new
     * names.
     */
    @javax.annotation.Nullable
    private List<CtClass> loadedClasses;

    public ClassRewriter(File inputFile, File outputFile, @javax.annotation.Nullable Set<File> changedFiles) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.changedFiles = changedFiles;
    }

    /**
     * Recursively builds dotted names from directory names, e.g. root/com/a/B.class scanned with
     * packageName "" yields "com.a.B"; the separator is empty at the top level so names never
     * start with a dot.
     */
    private void scanDirectory(File current, List<String> discovered, String packageName) {
        String valueSeparator = packageName.isEmpty() ? "" : ".";
        for (File file : current.listFiles()) {
            if (file.isDirectory()) {
                scanDirectory(file, discovered, packageName + valueSeparator + file.getName());
            } else if (shouldProcess(file)) {
                discovered.add(packageName + valueSeparator + stripClassSuffix(file.getName()));
            }
        }
    }

    /**
     * Turns a jar entry such as "com/a/B.class" into "com.a.B".
     */
    private static String entryToClassName(ZipEntry zipEntry) {
        return stripClassSuffix(zipEntry.getName().replace('/', '.'));
    }

    /**
     * Recursively copies a tree, overwriting existing files; mkdir creates only the one missing
     * level, so the destination's parent must already exist.
     */
    private static void copyDirectory(File sourceFolder, File destinationFolder) throws IOException {
        if (!destinationFolder.exists()) {
            if (!destinationFolder.mkdir()) {
                throw new IOException("Unable to create directory " + destinationFolder.getAbsolutePath());
            }
        }

        for (File file : sourceFolder.listFiles()) {
            File destination = new File(destinationFolder, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, destination);
            } else {
                Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Both branches return a mutable ArrayList, so added class names can be appended; they appear
     * even when an incremental jar listing is empty.
     */
    private List<String> listClassNames(File file) throws IOException {
        List<String> result;
        if (file.isDirectory()) {
            result = listDirectoryClassNames(file);
        } else {
            result = listJarClassNames(file);
        }
        for (ClassName className : addedClasses) {
            result.add(className.getName());
        }
        return result;
    }

    private List<String> listDirectoryClassNames(File file) {
        ArrayList<String> retval = new ArrayList<>();
        scanDirectory(file, retval, "");
        return retval;
    }

    private List<String> listJarClassNames(File file) throws IOException {
        List<String> retval = new ArrayList<>();
        // Returns before opening the jar, so in incremental mode the listing holds only added
        // classes.
        if (isIncremental()) {
            // jar files do not participate in incremental builds
            return retval;
        }
        ZipFile zipFile = new ZipFile(file);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // Only non-directory entries ending in ".class" are listed.
                if (zipEntry.isDirectory() || !zipEntry.getName().endsWith(".class")) {
                    continue;
                }
                retval.add(entryToClassName(zipEntry));
            }
        } finally {
            zipFile.close();
        }
        return retval;
    }

    /**
     * classPool.get throws NotFoundException for any listed name the pool lacks, so added classes
     * must already be present in the pool.
     */
    private List<CtClass> loadClasses(ClassPool classPool, File file) throws NotFoundException, IOException {
        List<String> classNames = listClassNames(file);
        List<CtClass> retval = new ArrayList<>();
        for (String className : classNames) {
            retval.add(classPool.get(className));
        }
        return retval;
    }

    private boolean shouldProcess(File file) {
        String filename = file.getName();
        if (!filename.endsWith(".class")) {
            logger.fine("Skipping non-class file " + file.getAbsolutePath());
            return false;
        }
        // File.equals compares abstract paths, so changedFiles must hold paths in the same form
        // that listFiles produces from inputFile.
        if (changedFiles != null && !changedFiles.contains(file)) {
            logger.fine("Skipping unchanged file in incremental mode " + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    private static String stripClassSuffix(String filename) {
        // The anchored pattern strips only a trailing ".class", so "A.class.class" becomes
        // "A.class".
        return filename.replaceFirst("\\.class$", "");
    }

    private static void writeClassFiles(List<CtClass> classes, File inputDirectory, File outputDirectory)
            throws CannotCompileException, IOException {
        for (CtClass clazz : classes) {
            // writeFile places each class under package-derived subdirectories of the output
            // directory; detach then drops it from the pool.
            clazz.writeFile(outputDirectory.getAbsolutePath());
            clazz.detach();
        }
        // META-INF is taken from the input directory and copied alongside the written classes.
        File metaInf = new File(inputDirectory, "META-INF");
        if (metaInf.exists()) {
            copyDirectory(metaInf, new File(outputDirectory, "META-INF"));
        }
    }

    private void writeJarOutput(ClassPool classPool) throws IOException, CannotCompileException, NotFoundException {
        // Any previous output jar is deleted before a new one is written.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        ZipFile zipFile = new ZipFile(inputFile);
        ZipOutputStream zipOutputStream;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
        } catch (IOException e) {
            zipFile.close();
            throw e;
        }
        // Wraps the zip stream so toBytecode writes straight into the currently open entry.
        DataOutputStream outputStream = new DataOutputStream(zipOutputStream);

        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();

                // Non-class entries such as resources or the manifest are logged and left out of
                // the output jar.
                if (!zipEntry.getName().endsWith(".class")) {
                    logger.info("skipping non class file " + zipEntry.getName());
                    continue;
                }

                zipOutputStream.putNextEntry(new JarEntry(zipEntry.getName()));
                // Bytes come from the pool's version of the class rather than from the input
                // entry, under the input's entry name.
                CtClass clazz = classPool.get(entryToClassName(zipEntry));
                clazz.toBytecode(outputStream);
                zipOutputStream.closeEntry();
            }

            // Added classes follow the input entries, each named with toJarEntryName.
            for (ClassName className : addedClasses) {
                zipOutputStream.putNextEntry(new JarEntry(toJarEntryName(className.getName())));
                CtClass clazz = classPool.get(className.getName());
                clazz.toBytecode(outputStream);
                zipOutputStream.closeEntry();
            }
        } finally {
            zipFile.close();
            zipOutputStream.close();
        }
    }

    /**
     * Maps "com.a.B" to "com/a/B.class".
     */
    private static String toJarEntryName(String s) {
        return s.replace('.', '/') + ".class";
    }

    /**
     * Only the name is kept, so the class must be retrievable from the pool passed to later calls;
     * clearing the cache forces the next getClasses call to reload.
     */
    public void addClass(CtClass ctClass) throws IOException {
        addedClasses.add(new ClassName(ctClass.getName()));
        loadedClasses = null;
    }

    public synchronized List<CtClass> getClasses(ClassPool classPool)
            throws NotFoundException, IOException {
        // loadedClasses is set only right after this.classPool is assigned, so this.classPool is
        // non-null whenever the cache is non-null; a different pool triggers a reload that
        // replaces the cache.
        if (loadedClasses != null && this.classPool.equals(classPool)) {
            return loadedClasses;
        }
        this.classPool = classPool;
        loadedClasses = loadClasses(classPool, inputFile);
        return loadedClasses;
    }

    public File getInputFile() {
        return inputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Full builds always report changes and incremental jars never do; an incremental directory
     * reports changes when any changed class file or added class is listed.
     */
    public boolean hasChanges() throws IOException {
        if (!isIncremental()) {
            return true;
        }
        if (!isInputDirectory()) {
            // jar files do not participate in incremental builds
            return false;
        }
        List<String> changedClassNames = listClassNames(getInputFile());
        return !changedClassNames.isEmpty();
    }

    public boolean isInputDirectory() {
        return inputFile.isDirectory();
    }

    public boolean isIncremental() {
        return changedFiles != null;
    }

    /**
     * Missing classes and class-version errors are logged at info and skipped; other errors from
     * loading propagate.
     */
    public void verifyClasses(ClassPool classPool) throws IOException {
        logger.info("Verifying classes for " + getInputFile().getAbsolutePath());
        List<String> classNames = listClassNames(getInputFile());
        Loader classLoader = new Loader(classPool);
        for (String className : classNames) {
            try {
                classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                logger.info("Cannot find class " + className + " to verify");
            } catch (NoClassDefFoundError e) {
                logger.info("Cannot find class " + className + " to verify");
            } catch (UnsupportedClassVersionError e) {
                logger.info("Cannot load class " + className + " to verify due to unsupported class format. "
                        + e.getMessage());
            }
        }

    }

    /**
     * A directory input writes the cached classes and META-INF; a jar input is rewritten only in a
     * full build, and an incremental jar produces no output.
     */
    public void transform(ClassPool classPool) throws CannotCompileException, IOException, NotFoundException {
        if (inputFile.isDirectory()) {
            writeClassFiles(getClasses(classPool), inputFile, outputFile);
        } else {
            if (!isIncremental()) {
                // jar files do not participate in incremental builds
                writeJarOutput(classPool);
            }
        }
    }
}
