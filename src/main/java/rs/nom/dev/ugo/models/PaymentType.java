package rs.nom.dev.ugo.models;

import org.javalite.activejdbc.Model;

/**
 * A way of payment. type is a bit mask: 1 card, 2 cash, 4 transaction account.
 */
public class PaymentType extends Model {

    /**
     * Id of the cash row.
     */
    public static final long ID_CASH = 1;
}
