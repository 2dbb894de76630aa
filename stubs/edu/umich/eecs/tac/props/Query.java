package edu.umich.eecs.tac.props;

import java.util.Objects;

/**
 * Stand-in for the game host's API, which cannot be had here: a search query; either part may be null.
 */
public class Query {
    private final String manufacturer;
    private final String component;

    public Query(String manufacturer, String component) {
        this.manufacturer = manufacturer;
        this.component = component;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getComponent() {
        return component;
    }

    public QueryType getType() {
        int parts = (manufacturer == null ? 0 : 1) + (component == null ? 0 : 1);
        return QueryType.values()[parts];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) {
            return false;
        }
        Query q = (Query) o;
        return Objects.equals(manufacturer, q.manufacturer) && Objects.equals(component, q.component);
    }

    @Override
    public int hashCode() {
        return Objects.hash(manufacturer, component);
    }

    @Override
    public String toString() {
        return "(Query (" + manufacturer + "," + component + "))";
    }
}
