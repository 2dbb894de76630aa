package edu.umich.eecs.tac.props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the products on sale, in the order they were added.
 */
public class RetailCatalog implements Transportable, Iterable<Product> {
    private final List<Product> products = new ArrayList<Product>();

    public void addProduct(Product product) {
        products.add(product);
    }

    public int size() {
        return products.size();
    }

    public Iterator<Product> iterator() {
        return products.iterator();
    }

    public Set<String> getManufacturers() {
        Set<String> manufacturers = new LinkedHashSet<String>();
        for (Product product : products) {
            manufacturers.add(product.getManufacturer());
        }
        return manufacturers;
    }

    public Set<String> getComponents() {
        Set<String> components = new LinkedHashSet<String>();
        for (Product product : products) {
            components.add(product.getComponent());
        }
        return components;
    }
}
