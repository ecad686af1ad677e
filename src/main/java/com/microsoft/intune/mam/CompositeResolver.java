/*
 * Combines several resolvers that are queried in insertion order, starting with the one given to
 * the constructor. Class and method lookups return the first non-null answer. Member lookups
 * return the first definite answer and otherwise fall back to a potential one.
 */
package com.microsoft.intune.mam;

import com.microsoft.intune.mam.model.ClassName;
import java.util.ArrayList;
import java.util.List;

public class CompositeResolver implements Resolver {
    /**
     * Order is priority: earlier resolvers are asked first.
     */
    List<Resolver> resolvers = new ArrayList<>();

    CompositeResolver(Resolver resolver) {
        resolvers.add(resolver);
    }

    @Override
    public ClassInfo resolveClass(ClassName className) {
        for (Resolver clazz : resolvers) {
            ClassInfo resolution = clazz.resolveClass(className);
            if (null != resolution) {
                return resolution;
            }
        }
        return null;
    }

    @Override
    public MethodInfo resolveMethod(String methodName, String methodDescriptor) {
        for (Resolver clazz : resolvers) {
            MethodInfo resolution = clazz.resolveMethod(methodName, methodDescriptor);
            if (null != resolution) {
                return resolution;
            }
        }
        return null;
    }

    @Override
    public MemberInfo resolveMember(ClassName className, String memberName, String memberType, boolean onHierarchy) {
        MemberInfo potentialResolution = null;
        for (Resolver clazz : resolvers) {
            MemberInfo resolution = clazz.resolveMember(className, memberName, memberType, onHierarchy);
            if (null == resolution) {
                continue;
            }
            if (!resolution.isPotential()) {
                return resolution; // not potential, return it
            }

            potentialResolution = resolution;
        }
        return potentialResolution;
    }

    /**
     * Appended resolvers have the lowest priority.
     */
    void addResolver(Resolver resolver) {
        resolvers.add(resolver);
    }
}
