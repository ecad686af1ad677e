package com.microsoft.intune.mam;

/**
 * What a Resolver knows about one method, found by name and descriptor.
 */
public interface MethodInfo {
}
