// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.trait;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TraitName {
    String value();
}
