/*
 * Maps a stored integer payment-type id to the fiscal NacinPlacanjaType: 1 to K, 2 to G, 3 to O
 * and 4 to T.
 */
package rs.nom.dev.ugo.models;

import hr.apis_it.fin._2012.types.f73.NacinPlacanjaType;

public class NacinPlacanjaHelper {

    public static NacinPlacanjaType mapIntegerToNacinPlacanjaType(int intValue) {
        switch (intValue) {
            case 1:
                return NacinPlacanjaType.K;

            case 2:
                return NacinPlacanjaType.G;

            case 3:
                return NacinPlacanjaType.O;

            case 4:
                return NacinPlacanjaType.T;

            // Any other value, including 0 and negatives, falls back to O, the same result as 3.
            default:
                return NacinPlacanjaType.O;

        }
    }
}
