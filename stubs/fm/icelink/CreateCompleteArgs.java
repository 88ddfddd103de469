// Stand-in for IceLink's CreateCompleteArgs: raised after success or failure; carries nothing.
package fm.icelink;

public class CreateCompleteArgs {
    public String toJson() {
        return "{}";
    }
}
