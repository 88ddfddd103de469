// Stand-in for IceLink's EmptyFunction: a function without arguments.
package fm;

public abstract class EmptyFunction<R> {
    public abstract R invoke();
}
