package edu.umich.eecs.tac.props;

/**
 * Stand-in for the game host's API, which cannot be had here: an ad, generic or targeted at one product.
 */
public class Ad {
    private final Product product;

    public Ad() {
        this(null);
    }

    public Ad(Product product) {
        this.product = product;
    }

    public boolean isGeneric() {
        return product == null;
    }

    public Product getProduct() {
        return product;
    }
}
