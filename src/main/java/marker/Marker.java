package marker;

/**
 * A unique marker value, known by its symbol.
 */
public final class Marker {
    public final int id;
    public final String symbol;

    public Marker(int id, String symbol) {
        this.id = id;
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "<" + symbol + ">";
    }
}
