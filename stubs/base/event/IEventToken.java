// Stand-in for the host client's event token: anything delivered to an IEventObserver.
package base.event;

public interface IEventToken {
}
