// Stands for com.squareup.otto.Subscribe (com.squareup:otto 1.3.8) under its obfuscated name d.b.a.h.
package d.b.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface h {}
