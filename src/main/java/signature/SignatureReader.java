/*
 * Parses a Java generic signature string and reports its parts, in order, as calls on a
 * SignatureVisitor. accept handles a whole class or method signature. It reads the optional formal
 * type parameters with their bounds, then either a parenthesized parameter list, a return type and
 * ^-prefixed exception types, or a superclass followed by interfaces. acceptType handles one type
 * on its own. Both hand each type to the recursive parseType, which returns the index just past
 * what it consumed, so callers chain positions through it.
 */
package signature;

public class SignatureReader {

    private final String signature;

    public SignatureReader(final String signature) {
        this.signature = signature;
    }

    /**
     * Reads one type starting at pos and returns the index after it. Primitive letters and T...;
     * type variables finish in the first switch, and '[' recurses on the element type with the
     * visitor from visitArrayType. Anything else is read as a class type. Example
     * "Ljava/util/List<TE;>;": at '<' it reports visitClassType("java/util/List") and parses TE;
     * as an '=' argument. The outer loop then skips '>', and at ';' it calls visitEnd.
     */
    private static int parseType(final String signature, int pos, final SignatureVisitor v) {
        char c;
        int start;
        boolean visited;
        boolean inner;
        String name;

        // pos++ consumes the leading character, so for a class type start points just past the
        // 'L'.
        switch (c = signature.charAt(pos++)) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'V':
            case 'Z':
                v.visitBaseType(c);
                return pos;

            case '[':
                return parseType(signature, pos, v.visitArrayType());

            case 'T':
                // A type variable's name runs up to the next ';', and the returned index skips
                // that ';'.
                int end = signature.indexOf(';', pos);
                v.visitTypeVariable(signature.substring(pos, end));
                return end + 1;

            default:
                // start marks the first character of the current name segment. visited records
                // whether that segment was already reported at '<', and inner marks segments that
                // come after a '.'.
                start = pos;
                visited = false;
                inner = false;
        }

        for (; ; ) {
            switch (c = signature.charAt(pos++)) {
                case '.':
                case ';':
                    if (!visited) {
                        name = signature.substring(start, pos - 1);
                        if (inner) {
                            v.visitInnerClassType(name);
                        } else {
                            v.visitClassType(name);
                        }
                    }
                    // Only ';' ends the class type; '.' begins an inner-class segment, as in
                    // "LOuter<TE;>.Inner;".
                    if (c == ';') {
                        v.visitEnd();
                        return pos;
                    }
                    start = pos;
                    visited = false;
                    inner = true;
                    break;

                case '<':
                    name = signature.substring(start, pos - 1);
                    if (inner) {
                        v.visitInnerClassType(name);
                    } else {
                        v.visitClassType(name);
                    }

                    // Setting visited stops the following '.' or ';' from reporting the same name
                    // a second time.
                    visited = true;
                    // The loop stops with pos on '>'; the outer loop's default case then steps
                    // over it.
                    while ((c = signature.charAt(pos)) != '>') {
                        switch (c) {
                            // An unbounded '*' argument has no nested type, so only the marker is
                            // consumed.
                            case '*':
                                ++pos;
                                v.visitTypeArgument();
                                break;

                            case '+':
                            case '-':
                                pos = parseType(signature, pos + 1, v.visitTypeArgument(c));
                                break;

                            default:
                                pos = parseType(signature, pos, v.visitTypeArgument('='));
                                break;
                        }
                    }
                    break;

                default:
                    continue;
            }
        }
    }

    public void accept(final SignatureVisitor v) {
        String signature = this.signature;
        int pos = 0;
        int len = signature.length();
        char c;

        if (signature.charAt(pos) == '<') {
            pos += 2;
            do {
                int end = signature.indexOf(':', pos);
                v.visitFormalTypeParameter(signature.substring(pos - 1, end));
                pos = end + 1;
                c = signature.charAt(pos);
                // The class bound may be empty, as in "T::Ljava/lang/Comparable;", so it is parsed
                // only when the next character starts a type.
                if (c == 'L' || c == '[' || c == 'T') {
                    pos = parseType(signature, pos, v.visitClassBound());
                }
                // Each further ':' starts an interface bound. The loop consumes the first non-':'
                // character, which is either '>' (ending the list) or the first letter of the next
                // parameter name.
                while ((c = signature.charAt(pos++)) == ':') {
                    pos = parseType(signature, pos, v.visitInterfaceBound());
                }
            } while (c != '>');
        }
        if (signature.charAt(pos) == '(') {
            ++pos;
            while (signature.charAt(pos) != ')') {
                pos = parseType(signature, pos, v.visitParameterType());
            }
            // pos + 1 skips the ')'.
            pos = parseType(signature, pos + 1, v.visitReturnType());
            while (pos < len) {
                // pos + 1 skips the '^' that precedes each exception type.
                pos = parseType(signature, pos + 1, v.visitExceptionType());
            }
        } else {
            pos = parseType(signature, pos, v.visitSuperclass());
            while (pos < len) {
                pos = parseType(signature, pos, v.visitInterface());
            }
        }
    }

    /**
     * Parses a single type from index 0; any characters after it are ignored.
     */
    public void acceptType(final SignatureVisitor v) {
        parseType(this.signature, 0, v);
    }
}
