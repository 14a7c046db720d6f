package rs.nom.dev.ugo.eracun;

/**
 * Obavijest o ishodu slanja e-računa
 */
public interface ERacunSendCallback {

    void onSuccess(ERacunResponse response);

    void onError(ERacunResponse response);
}
