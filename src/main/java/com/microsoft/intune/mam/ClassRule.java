package com.microsoft.intune.mam;

/**
 * The rule a ClassMapping applies when it rewrites its source class into its target.
 */
interface ClassRule {
}
