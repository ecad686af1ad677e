package com.microsoft.intune.mam;

import com.microsoft.intune.mam.model.ClassName;

/**
 * Looks up classes, methods and members for the rewriter. Each lookup returns null when the
 * resolver does not know the name.
 */
public interface Resolver {
    ClassInfo resolveClass(ClassName className);

    MethodInfo resolveMethod(String methodName, String methodDescriptor);

    MemberInfo resolveMember(ClassName className, String memberName, String memberType, boolean onHierarchy);
}
