// Stand-in for the phone's GPS receiver API (JSR-179, javax.microedition.location), written here
// from the game's calls only; it is not any vendor's source. See LocationProvider for where the
// positions come from. Only the members the game calls are present.
package javax.microedition.location;

public class Criteria {
    private int horizontalAccuracy = -1;

    public Criteria() {
    }

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }
}
