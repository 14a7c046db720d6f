/*
 * Carries one e-invoice as the platform reports it: identifiers, parties, dates, amounts, internal
 * status and a nested ExternalStatus with the tax authority's processing result. Every field is
 * mutable and starts as null, so consumers must null-check anything the filling code did not set.
 * ExternalStatus is attached as a separate object through setExternalStatus and is itself filled
 * field by field.
 */
package rs.nom.dev.ugo.eracun;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Dokument (e-račun) kako ga vraća platforma
 */
public class ERacunDocument {

    private String documentId;
    private String documentNumber;
    private String documentType;
    private String documentSenderName;
    private String documentReceiverName;
    private String internalStatus;
    private String sellerOib;
    private String sellerName;
    private String buyerOib;
    private String buyerName;
    /**
     * Dates are stored and returned by reference, so changing a Date passed to a setter or
     * obtained from a getter also changes this document.
     */
    private Date issueDate;
    private Date dueDate;
    private Date sentDate;
    private Date deliveredDate;
    private Date paidDate;
    /**
     * Amounts keep whatever scale they were set with; this class does no rounding.
     */
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    private String currency;
    /**
     * Stays null until setExternalStatus is called, so getExternalStatus().getSuccessful() throws
     * NullPointerException on a document without one.
     */
    private ExternalStatus externalStatus;
    private String rejectReason;
    private byte[] xmlContent;

    /**
     * Status obrade kod Porezne uprave (fiskalizacija e-računa)
     */
    public static class ExternalStatus {

        /**
         * The fields use boxed types so that a value never reported (null) can be told apart from
         * false or zero.
         */
        private String responseId;
        private String requestId;
        /**
         * Kept as the raw string received, not parsed into a Date.
         */
        private String responseDateTime;
        private Boolean successful;
        private String errorCode;
        private String errorMessage;
        private Integer invalidRecordNumber;
        private Boolean retryRecommended;

        public String getResponseId() {
            return responseId;
        }

        public void setResponseId(String responseId) {
            this.responseId = responseId;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getResponseDateTime() {
            return responseDateTime;
        }

        public void setResponseDateTime(String responseDateTime) {
            this.responseDateTime = responseDateTime;
        }

        public Boolean getSuccessful() {
            return successful;
        }

        /**
         * The setter takes a primitive, so once it is called the field can no longer be null;
         * getSuccessful returns null only while the setter has never been called.
         */
        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public Integer getInvalidRecordNumber() {
            return invalidRecordNumber;
        }

        /**
         * Same pattern as setSuccessful: after this call the Integer getter never returns null.
         */
        public void setInvalidRecordNumber(int invalidRecordNumber) {
            this.invalidRecordNumber = invalidRecordNumber;
        }

        public Boolean getRetryRecommended() {
            return retryRecommended;
        }

        /**
         * Same pattern again: a recommendation once set is always true or false, never null.
         */
        public void setRetryRecommended(boolean retryRecommended) {
            this.retryRecommended = retryRecommended;
        }

        @Override
        public String toString() {
            // Absent values are concatenated as "null", so a fresh instance prints
            // "ExternalStatus{successful=null, errorCode=null, ...}" with every field null.
            return "ExternalStatus{successful=" + successful
                    + ", errorCode=" + errorCode
                    + ", errorMessage=" + errorMessage
                    + ", requestId=" + requestId
                    + ", responseId=" + responseId
                    + ", responseDateTime=" + responseDateTime
                    + ", invalidRecordNumber=" + invalidRecordNumber
                    + ", retryRecommended=" + retryRecommended + "}";
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentSenderName() {
        return documentSenderName;
    }

    public void setDocumentSenderName(String documentSenderName) {
        this.documentSenderName = documentSenderName;
    }

    public String getDocumentReceiverName() {
        return documentReceiverName;
    }

    public void setDocumentReceiverName(String documentReceiverName) {
        this.documentReceiverName = documentReceiverName;
    }

    public String getInternalStatus() {
        return internalStatus;
    }

    public void setInternalStatus(String internalStatus) {
        this.internalStatus = internalStatus;
    }

    public String getSellerOib() {
        return sellerOib;
    }

    public void setSellerOib(String sellerOib) {
        this.sellerOib = sellerOib;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerOib() {
        return buyerOib;
    }

    public void setBuyerOib(String buyerOib) {
        this.buyerOib = buyerOib;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Date getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(Date deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public Date getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(Date paidDate) {
        this.paidDate = paidDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the stored instance itself, so modifying it changes this document's status too.
     */
    public ExternalStatus getExternalStatus() {
        return externalStatus;
    }

    public void setExternalStatus(ExternalStatus externalStatus) {
        this.externalStatus = externalStatus;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    /**
     * Sadržaj UBL XML-a kad je dokument dohvaćen zajedno s XML-om (inače null)
     */
    public byte[] getXmlContent() {
        // The stored array is returned directly, not copied, so a caller that writes into it
        // changes the content held here.
        return xmlContent;
    }
}
