/*
 * Rebuilds signature text from visitor calls, so driving it with SignatureReader.accept writes the
 * signature back into the buffer that toString returns. inTypeArgs and inParams record whether the
 * '<' of the formal parameters and the '(' of the parameters have been written. The closing '>' or
 * ')' can then be added when the next section starts. depth tracks, for each nested class type,
 * whether its argument list is open.
 */
package signature;

public class SignatureWriter extends SignatureVisitor {

    private boolean inTypeArgs;

    private boolean inParams;

    /**
     * A bit stack packed into an int: each class or inner-class name shifts left, the first type
     * argument sets the low bit, and closeInner pops it, writing '>' if it was set. For
     * List<Map<K,V>> depth goes 0, 1, 2, 3; Map's visitEnd writes '>' and leaves 1, then List's
     * writes '>' and leaves 0.
     */
    private int depth;

    private final StringBuffer buffer = new StringBuffer();

    public SignatureWriter() {
        super(327680);
    }

    /**
     * Writes the '>' closing the formal type parameters at most once, before the first parameter,
     * return type or superclass.
     */
    private void closeTypeArgs() {
        if (this.inTypeArgs) {
            this.inTypeArgs = false;
            this.buffer.append('>');
        }
    }

    private void closeInner() {
        if (this.depth % 2 != 0) {
            this.buffer.append('>');
        }
        this.depth /= 2;
    }

    @Override
    public SignatureVisitor visitArrayType() {
        this.buffer.append('[');
        return this;
    }

    @Override
    public void visitBaseType(final char descriptor) {
        this.buffer.append(descriptor);
    }

    @Override
    public SignatureVisitor visitClassBound() {
        return this;
    }

    @Override
    public void visitClassType(final String name) {
        this.buffer.append('L');
        this.buffer.append(name);
        this.depth *= 2;
    }

    @Override
    public void visitEnd() {
        closeInner();
        this.buffer.append(';');
    }

    @Override
    public SignatureVisitor visitExceptionType() {
        this.buffer.append('^');
        return this;
    }

    @Override
    public void visitFormalTypeParameter(final String name) {
        if (!this.inTypeArgs) {
            this.inTypeArgs = true;
            this.buffer.append('<');
        }
        this.buffer.append(name);
        this.buffer.append(':');
    }

    @Override
    public void visitInnerClassType(final String name) {
        // Closes the outer segment's argument list before the '.', then pushes a fresh bit for the
        // inner name.
        closeInner();
        this.buffer.append('.');
        this.buffer.append(name);
        this.depth *= 2;
    }

    @Override
    public SignatureVisitor visitInterface() {
        return this;
    }

    @Override
    public SignatureVisitor visitInterfaceBound() {
        // Each interface bound gets its own ':' because visitFormalTypeParameter already wrote the
        // single ':' after the name. "T::Ljava/lang/Comparable;" is therefore produced as "T:"
        // followed by ":".
        this.buffer.append(':');
        return this;
    }

    @Override
    public SignatureVisitor visitParameterType() {
        closeTypeArgs();
        if (!this.inParams) {
            this.inParams = true;
            this.buffer.append('(');
        }
        return this;
    }

    @Override
    public SignatureVisitor visitReturnType() {
        closeTypeArgs();
        // With no parameters visited, the '(' is written here so the output holds "()".
        if (!this.inParams) {
            this.buffer.append('(');
        }
        this.buffer.append(')');
        return this;
    }

    @Override
    public SignatureVisitor visitSuperclass() {
        closeTypeArgs();
        return this;
    }

    @Override
    public SignatureVisitor visitTypeArgument(final char wildcard) {
        if (this.depth % 2 == 0) {
            this.depth++;
            this.buffer.append('<');
        }
        // '=' is written as nothing, while '+' or '-' goes just before the bound type.
        if (wildcard != '=') {
            this.buffer.append(wildcard);
        }
        return this;
    }

    @Override
    public void visitTypeArgument() {
        if (this.depth % 2 == 0) {
            this.depth++;
            this.buffer.append('<');
        }
        this.buffer.append('*');
    }

    @Override
    public void visitTypeVariable(final String name) {
        this.buffer.append('T');
        this.buffer.append(name);
        this.buffer.append(';');
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
