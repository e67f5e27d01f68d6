// Stand-in for the phone's GPS receiver API (JSR-179, javax.microedition.location), written here
// from the game's calls only; it is not any vendor's source. A Location here is one line of the
// track file (see LocationProvider), so it is always valid.
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
