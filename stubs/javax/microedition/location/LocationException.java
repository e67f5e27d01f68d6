// Stand-in for the phone's GPS receiver API (JSR-179, javax.microedition.location), written here
// from the game's calls only; it is not any vendor's source.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
