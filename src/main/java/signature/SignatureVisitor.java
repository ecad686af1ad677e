/*
 * Base visitor whose callbacks do nothing and which SignatureReader drives. Methods that return a
 * SignatureVisitor choose who receives the nested type. Here each returns this, so a subclass sees
 * the whole call stream on one object. The three char constants are the wildcard kinds passed to
 * visitTypeArgument(char).
 */
package signature;

public abstract class SignatureVisitor {

    public static final char EXTENDS = '+';
    public static final char SUPER = '-';
    public static final char INSTANCEOF = '=';

    protected final int apiVersion;

    public SignatureVisitor(final int api) {
        // Only the two listed api values are accepted; any other value throws
        // IllegalArgumentException.
        if (api != 262144 && api != 327680) {
            throw new IllegalArgumentException();
        }
        this.apiVersion = api;
    }

    public void visitFormalTypeParameter(final String name) {
    }

    public SignatureVisitor visitClassBound() {
        return this;
    }

    public SignatureVisitor visitInterfaceBound() {
        return this;
    }

    public SignatureVisitor visitSuperclass() {
        return this;
    }

    public SignatureVisitor visitInterface() {
        return this;
    }

    public SignatureVisitor visitParameterType() {
        return this;
    }

    public SignatureVisitor visitReturnType() {
        return this;
    }

    public SignatureVisitor visitExceptionType() {
        return this;
    }

    public void visitBaseType(final char descriptor) {
    }

    public void visitTypeVariable(final String name) {
    }

    public SignatureVisitor visitArrayType() {
        return this;
    }

    public void visitClassType(final String name) {
    }

    public void visitInnerClassType(final String name) {
    }

    /**
     * This no-argument form reports an unbounded '*' type argument.
     */
    public void visitTypeArgument() {
    }

    public SignatureVisitor visitTypeArgument(final char wildcard) {
        return this;
    }

    public void visitEnd() {
    }
}
