// A small stand-in for the outside generated collections library, which no registry serves.
package lansaren.util.collections.generated;

import java.util.ArrayList;

/**
 * An ObjectList over java.util.ArrayList, which also gives add(T).
 */
public class ObjectArrayList<T> extends ArrayList<T> implements ObjectList<T> {

    private static final long serialVersionUID = 1L;

}
