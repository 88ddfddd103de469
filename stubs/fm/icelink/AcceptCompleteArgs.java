// Stand-in for IceLink's AcceptCompleteArgs: raised after success or failure; carries nothing.
package fm.icelink;

public class AcceptCompleteArgs {
    public String toJson() {
        return "{}";
    }
}
