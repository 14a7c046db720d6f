/*
 * Carries the outcome of sending one e-invoice. The two factory methods build either a success
 * result or an error result. A success result holds the document id, external status and QR code.
 * An error result holds a message and an error code. Fields the chosen factory does not set stay
 * null, and the success flag stays false. The invoice record id and invoice number are attached
 * later through setters, and the message can be replaced. Both methods of the send callback take
 * this type.
 */
package rs.nom.dev.ugo.eracun;

/**
 * Odgovor na slanje e-računa
 */
public class ERacunResponse {

    private boolean success;
    private String documentId;
    private String externalStatus;
    private String qrCode;
    private String message;
    private String errorCode;
    private String errorDetails;
    private Object eracunId;
    private String brRacuna;

    /**
     * Leaves message and errorCode null, so callers can tell the two outcomes apart by isSuccess
     * rather than by null checks.
     */
    public static ERacunResponse success(String documentId, String externalStatus, String qrCode) {
        ERacunResponse response = new ERacunResponse();
        response.success = true;
        response.documentId = documentId;
        response.externalStatus = externalStatus;
        response.qrCode = qrCode;
        return response;
    }

    /**
     * Leaves documentId, externalStatus and qrCode null.
     */
    public static ERacunResponse error(String message, String errorCode) {
        ERacunResponse response = new ERacunResponse();
        response.success = false;
        response.message = message;
        response.errorCode = errorCode;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getExternalStatus() {
        return externalStatus;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public Object getEracunId() {
        return eracunId;
    }

    public void setEracunId(Object eracunId) {
        this.eracunId = eracunId;
    }

    public String getBrRacuna() {
        return brRacuna;
    }

    public void setBrRacuna(String brRacuna) {
        this.brRacuna = brRacuna;
    }
}
