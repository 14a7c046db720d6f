/*
 * Stand-in for the fiscalization schema's payment-type enum (namespace
 * http://www.apis-it.hr/fin/2012/types/f73): G cash, K card, C cheque, T transfer, O other.
 */
package hr.apis_it.fin._2012.types.f73;

public enum NacinPlacanjaType {
    G, K, C, T, O;

    public String value() {
        return name();
    }
}
