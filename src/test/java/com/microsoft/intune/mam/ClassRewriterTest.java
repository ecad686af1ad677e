/*
 * Tests of ClassRewriter, which writes the classes of a directory or jar input to an output after
 * they pass through a Javassist ClassPool. Each test writes real class files with makeClasses,
 * gives the rewriter a pool that can load them, and checks which entries reach the output. The
 * third constructor argument chooses the build: null copies everything. A set of changed files
 * limits a directory input to those classes and makes a jar input produce nothing.
 */
package com.microsoft.intune.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.CtClass;

@RunWith(RobolectricTestRunner.class)
public class ClassRewriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void makeClasses(File dir, String... names) throws Exception {
        // ClassPool(true) also searches the system class path, so the new classes can extend
        // Object. writeFile turns a name such as com.a.B into dir/com/a/B.class.
        ClassPool pool = new ClassPool(true);
        for (String name : names) {
            pool.makeClass(name).writeFile(dir.getAbsolutePath());
        }
    }

    private static ClassPool poolOn(File input) throws Exception {
        ClassPool pool = new ClassPool(true);
        // The pool finds the classes just written by their path under the input.
        pool.appendClassPath(input.getAbsolutePath());
        return pool;
    }

    @Test
    public void directoryInputIsWrittenWithMetaInf() throws Exception {
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        // C sits in the default package, so it lands at the root of the output.
        makeClasses(in, "com.a.B", "C");
        new File(in, "com/a/notes.txt").createNewFile();
        new File(in, "META-INF").mkdir();
        new File(in, "META-INF/x.properties").createNewFile();

        ClassRewriter rewriter = new ClassRewriter(in, out, null);
        // hasChanges is already true for a full build before transform runs.
        assertTrue(rewriter.hasChanges());
        rewriter.transform(poolOn(in));

        assertTrue(new File(out, "com/a/B.class").isFile());
        assertTrue(new File(out, "C.class").isFile());
        assertTrue(new File(out, "META-INF/x.properties").isFile());
        // non-class files outside META-INF are not carried over
        assertFalse(new File(out, "com/a/notes.txt").exists());
    }

    @Test
    public void incrementalDirectoryWritesOnlyChangedClasses() throws Exception {
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        makeClasses(in, "com.a.B", "com.a.D");
        // Only D's class file is in the changed set, given as a path under the input.
        Set<File> changed = new HashSet<>(Collections.singleton(new File(in, "com/a/D.class")));

        ClassRewriter rewriter = new ClassRewriter(in, out, changed);
        assertTrue(rewriter.hasChanges());
        rewriter.transform(poolOn(in));

        assertTrue(new File(out, "com/a/D.class").isFile());
        assertFalse(new File(out, "com/a/B.class").exists());

        ClassRewriter nothingChanged = new ClassRewriter(in, tmp.newFolder("out2"), new HashSet<File>());
        assertFalse(nothingChanged.hasChanges());
    }

    @Test
    public void jarInputIsRebuiltFromClassesPlusAddedOnes() throws Exception {
        File classes = tmp.newFolder("classes");
        makeClasses(classes, "com.a.B");
        File jar = new File(tmp.getRoot(), "in.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("com/a/B.class"));
            zip.write(java.nio.file.Files.readAllBytes(new File(classes, "com/a/B.class").toPath()));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\n".getBytes("UTF-8"));
            zip.closeEntry();
        }
        File outJar = new File(tmp.getRoot(), "out.jar");
        ClassPool pool = new ClassPool(true);
        // The pool reads from the jar, and com.a.Added exists only in the pool until addClass
        // hands it to the rewriter.
        pool.appendClassPath(jar.getAbsolutePath());
        CtClass added = pool.makeClass("com.a.Added");

        ClassRewriter rewriter = new ClassRewriter(jar, outJar, null);
        rewriter.addClass(added);
        rewriter.transform(pool);

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(outJar)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // The jar's classes come before the added ones, and the jar's manifest is not among the
        // entries.
        assertEquals(List.of("com/a/B.class", "com/a/Added.class"), names);

        // jars take no part in incremental builds
        File skipped = new File(tmp.getRoot(), "skipped.jar");
        ClassRewriter incremental = new ClassRewriter(jar, skipped, new HashSet<File>());
        assertFalse(incremental.hasChanges());
        incremental.transform(pool);
        assertFalse(skipped.exists());
    }
}
