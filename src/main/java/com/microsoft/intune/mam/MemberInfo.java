package com.microsoft.intune.mam;

/**
 * A field or method found by a Resolver. A potential match is one the resolver could not confirm,
 * so CompositeResolver keeps it only as a fallback.
 */
public interface MemberInfo {
    boolean isPotential();
}
