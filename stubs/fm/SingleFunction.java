// Stand-in for IceLink's SingleFunction: a function of one argument.
package fm;

public abstract class SingleFunction<T, R> {
    public abstract R invoke(T arg);
}
