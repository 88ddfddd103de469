// Stand-in for IceLink's SingleAction: a callback with one argument; the base does nothing.
package fm;

public class SingleAction<T> {
    public void invoke(T arg) {
    }
}
