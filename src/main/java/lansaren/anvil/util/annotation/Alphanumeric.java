package lansaren.anvil.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * A long holding up to 10 characters of ASCII 32..95: the length in the top 4 bits, then each
 * character as (c - 32) in 6 bits, first character highest.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Alphanumeric {
}
