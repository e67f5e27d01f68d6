// Stand-in for the phone's GPS receiver API (JSR-179, javax.microedition.location), written here
// from the game's calls only; it is not any vendor's source.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
