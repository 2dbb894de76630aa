package edu.umich.eecs.tac.props;

/**
 * Stand-in for the game host's API, which cannot be had here: one product of the retail catalog.
 */
public class Product {
    private final String manufacturer;
    private final String component;

    public Product(String manufacturer, String component) {
        this.manufacturer = manufacturer;
        this.component = component;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getComponent() {
        return component;
    }
}
