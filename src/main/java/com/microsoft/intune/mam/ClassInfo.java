package com.microsoft.intune.mam;

/**
 * What a Resolver knows about one class.
 */
public interface ClassInfo {
}
