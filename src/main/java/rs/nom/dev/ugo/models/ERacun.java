package rs.nom.dev.ugo.models;

import java.sql.Timestamp;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

import rs.nom.dev.ugo.eracun.ERacunDocument;

/**
 * Poslani e-račun (zapis u tablici eracun)
 */
@Table("eracun")
public class ERacun extends Model {

    public static ERacun findByDocumentId(String documentId) {
        return findFirst("document_id = ?", documentId);
    }

    /**
     * Redni broj e-računa u tekućoj godini: broj već numeriranih računa ispred ovog zapisa + 1.
     * Kopije nose broj originala i ne troše broj. Za eracunId 0 daje sljedeći slobodni broj.
     *
     * @param eracunId id spremljenog zapisa (Integer, Long ili drugi Number), ili 0
     */
    public static String getNextBrOznRac(Object eracunId) {
        long id = eracunId == null ? 0 : ((Number) eracunId).longValue();
        Object count = Base.firstCell("SELECT COUNT(*) FROM eracun WHERE YEAR(created_at) = YEAR(NOW())"
                + " AND br_racuna IS NOT NULL AND (tip_poruke IS NULL OR tip_poruke <> 'Kopija')"
                + " AND (? = 0 OR id < ?)", id, id);
        return String.valueOf(((Number) count).longValue() + 1);
    }

    public void markAsSent(String documentId) {
        set("document_id", documentId);
        set("status", "SENT");
        set("sent_at", new Timestamp(System.currentTimeMillis()));
        set("error_message", null);
        set("error_code", null);
        saveIt();
    }

    public void markAsError(String message, String errorCode) {
        set("status", "ERROR");
        set("error_message", message);
        set("error_code", errorCode);
        saveIt();
    }

    /**
     * Statusi s platforme: interni (NEW, OK, FAILED...) i fiskalizacijski (FISCALIZATION:OK/ERROR)
     */
    public void updateStatuses(String internalStatus, ERacunDocument.ExternalStatus externalStatus) {
        if (internalStatus != null) {
            set("internal_status", internalStatus);
        }
        if (externalStatus != null) {
            String code = externalStatus.getErrorCode();
            if (code != null && code.contains(":")) {
                set("external_status", code);
            } else {
                boolean ok = externalStatus.getSuccessful() != null && externalStatus.getSuccessful();
                set("external_status", ok ? "FISCALIZATION:OK" : "FISCALIZATION:ERROR");
            }
        }
        saveIt();
    }

    public void updateFiscalizationStatus(String fiscalizationResponseId, boolean successful, String errorCode,
            String errorMessage) {
        set("fiscalization_response_id", fiscalizationResponseId);
        set("fiscalization_successful", successful ? 1 : 0);
        set("fiscalization_error_code", errorCode);
        set("fiscalization_error_message", errorMessage);
        saveIt();
    }
}
