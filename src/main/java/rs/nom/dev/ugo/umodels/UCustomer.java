package rs.nom.dev.ugo.umodels;

import rs.nom.dev.ugo.models.Customer;

/**
 * A customer as the search forms list it.
 */
public class UCustomer {

    public Customer model = null;

    public UCustomer(Customer c) {
        model = c;
    }
}
