// A small stand-in for the outside generated collections library, which no registry serves.
package lansaren.util.collections.generated;

public interface ObjectList<T> {

    int size();

    T get(int index);

}
