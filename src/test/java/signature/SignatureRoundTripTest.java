/*
 * Checks that SignatureReader feeding a SignatureWriter gives back the exact input text for
 * method, class and lone type signatures. A recording visitor checks that the reader's callbacks
 * follow the text's order. The last test expects an unknown api number to be refused when a
 * visitor is built.
 */
package signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignatureRoundTripTest {

    /**
     * A fresh writer on each call, so the rebuilt text of one signature never mixes with
     * another's.
     */
    private static String rewrite(String signature) {
        SignatureWriter writer = new SignatureWriter();
        new SignatureReader(signature).accept(writer);
        return writer.toString();
    }

    @Test
    public void readerAndWriterRebuildClassAndMethodSignatures() {
        String[] signatures = {
                "<T:Ljava/lang/Object;>(TT;[I)Ljava/util/List<+TT;>;^Ljava/io/IOException;",
                // interface-only bound, two type parameters, superclass with arguments, interface
                "<K::Ljava/lang/Comparable<TK;>;V:Ljava/lang/Object;>Ljava/util/HashMap<TK;TV;>;Ljava/io/Serializable;",
                "()V",
                "(Ljava/util/Map<-Ljava/lang/String;*>;)[[J",
        };
        for (String signature : signatures) {
            assertEquals(signature, rewrite(signature));
        }
    }

    @Test
    public void innerClassTypesCloseTheOuterArgumentsFirst() {
        SignatureWriter writer = new SignatureWriter();
        // acceptType reads a single type signature, so the text here has no type parameters,
        // parameter list or superclass part.
        new SignatureReader("Lpkg/Outer<TT;>.Inner<*>;").acceptType(writer);
        assertEquals("Lpkg/Outer<TT;>.Inner<*>;", writer.toString());
    }

    @Test
    public void readerReportsEachPartInTextOrder() {
        final List<String> seen = new ArrayList<>();
        new SignatureReader("<E:Ljava/lang/Object;>(TE;[[I)V").accept(new SignatureVisitor(327680) {
            @Override
            public void visitFormalTypeParameter(String name) {
                seen.add("param " + name);
            }

            @Override
            public SignatureVisitor visitArrayType() {
                seen.add("[");
                return this;
            }

            @Override
            public void visitBaseType(char descriptor) {
                seen.add("base " + descriptor);
            }

            @Override
            public void visitTypeVariable(String name) {
                seen.add("var " + name);
            }
        });
        assertEquals(List.of("param E", "var E", "[", "[", "base I", "base V"), seen);
    }

    @Test
    public void visitorsAcceptOnlyKnownApiVersions() {
        try {
            // The constructor itself must throw IllegalArgumentException; fail runs only if it
            // returns.
            new SignatureVisitor(1) {
            };
            fail("api 1 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
