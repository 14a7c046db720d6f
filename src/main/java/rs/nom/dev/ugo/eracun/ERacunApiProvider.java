/*
 * Declares the operations the program needs from an e-invoice exchange platform. These cover
 * sending UBL XML with or without a linked sale, fetching a document's raw bytes, and listing
 * documents by external or internal status within a date range or by number. They also cover
 * reading fiscalization and reporting status histories, and marking documents paid or rejected.
 * All methods except getProviderName and testConnection declare Exception, so callers must handle
 * a failure on each call.
 */
package rs.nom.dev.ugo.eracun;

import java.util.Date;
import java.util.List;

import rs.nom.dev.ugo.models.Sale;

/**
 * Sučelje prema platformi za e-račune (slanje, dohvat, statusi, plaćanje, odbijanje)
 */
public interface ERacunApiProvider {

    String getProviderName();

    boolean testConnection();

    ERacunResponse sendDocument(Sale sale, String ublXml) throws Exception;

    ERacunResponse sendDocumentWithoutSale(String ublXml) throws Exception;

    byte[] getDocument(String documentId) throws Exception;

    List<ERacunDocument> getDocumentsByExternalStatus(String status, Date dateFrom, Date dateTo) throws Exception;

    List<ERacunDocument> getDocumentsByInternalStatus(String status, Date dateFrom, Date dateTo) throws Exception;

    List<ERacunDocument> getDocumentsByNumber(String documentNumber) throws Exception;

    String getExternalStatus(String documentId) throws Exception;

    String getInternalStatus(String documentId) throws Exception;

    List<ERacunDocument> getInbox() throws Exception;

    /**
     * Returns only a boolean outcome rather than an updated document, so the caller learns just
     * whether the change was accepted.
     */
    boolean markAsPaid(String documentId, Date paymentDate) throws Exception;

    boolean rejectDocument(String documentId, String reason) throws Exception;

    ERacunDocument getStatus(String documentId) throws Exception;

    List<ERacunDocument> getOutboxStatus() throws Exception;

    List<ERacunDocument> getOutboxStatus(Date dateFrom, Date dateTo) throws Exception;

    List<ERacunDocument> getInboxStatus() throws Exception;

    List<ERacunDocument> getInboxStatus(Date dateFrom, Date dateTo) throws Exception;

    /**
     * The plural methods return a list of status strings for one document, while the getLatest
     * variants return a single string.
     */
    List<String> getAllFiscalizationStatuses(String documentId) throws Exception;

    String getLatestFiscalizationStatus(String documentId) throws Exception;

    List<String> getAllReportingStatuses(String documentId) throws Exception;

    String getLatestReportingStatus(String documentId) throws Exception;

    boolean checkAmsRegistration(String vatNumber) throws Exception;
}
