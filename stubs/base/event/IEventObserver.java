// Stand-in for the host client's event observer: gets a channel's events in order; returning
// false ends the delivery to it.
package base.event;

public interface IEventObserver {
    boolean treat(IEventToken token);
}
