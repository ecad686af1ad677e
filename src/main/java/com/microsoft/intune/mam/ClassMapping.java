/*
 * Holds one class mapping: a source class name, a target class name, a keep-original flag and the
 * rule that applies.
 */
package com.microsoft.intune.mam;

import com.microsoft.intune.mam.model.ClassName;

class ClassMapping {
    final ClassName source;
    final boolean keepOriginal;
    final ClassName target;
    final ClassRule rule;

    ClassMapping(ClassName source, boolean keepOriginal, ClassName target, ClassRule rule) {
        this.source = source;
        this.keepOriginal = keepOriginal;
        this.target = target;
        this.rule = rule;
    }
}
