package rs.nom.dev.ugo.eracun;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.gui.UgoRetail;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.models.ERacunStavka;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.URetailItem;

/**
 * E-RAČUNI Servis - Singleton za upravljanje e-računima
 */
public class ERacunService {
    
    /**
     * One shared instance holds the config and provider for the whole process; reload() replaces
     * them in place.
     */
    private static ERacunService instance;
    private ERacunApiProvider provider;
    private boolean enabled = false;
    private String apiUrl;
    private String apiKey;
    private String companyVatNumber;
    
    
    /**
     * The configuration must be loaded before the provider is built, because initializeProvider
     * reads the fields set by loadConfiguration.
     */
    private ERacunService() {
        
        loadConfiguration();
        initializeProvider();
    }
    
    /**
     * Singleton getInstance
     * 
     * @return ERacunService instance
     */
    public static synchronized ERacunService getInstance() {
        // Lazy creation under the class lock, so the constructor's config load and provider setup
        // run once even with concurrent first callers.
        if (instance == null) {
            instance = new ERacunService();
        }
        return instance;
    }
    
    /**
     * Učitava konfiguraciju iz UgoConfig
     */
    private void loadConfiguration() {
        System.out.println("E-RAČUNI - Učitavam konfiguraciju...");
        
        apiUrl = UgoConfig.getERacunApiUrl();
        apiKey = UgoConfig.getERacunApiKey();
        companyVatNumber = UgoConfig.getERacunCompanyVat();
        
        // This flag can still be forced to false by initializeProvider when config is incomplete
        // or the provider fails to build.
        enabled = UgoConfig.isERacunEnabled();
        
        System.out.println("   Mod: " + (UgoConfig.isERacunProductionMode() ? "PRODUKCIJA" : "TEST"));
        System.out.println("   API URL: " + apiUrl);
        System.out.println("   Company VAT: " + companyVatNumber);
        System.out.println("   Enabled: " + enabled);
    }
    
    /**
     * Inicijalizira provider
     */
    private void initializeProvider() {
        // All three values are required; any null disables the service. This early return leaves
        // provider untouched, so after reload() an earlier provider may remain set.
        if (apiUrl == null || apiKey == null || companyVatNumber == null) {
            System.err.println("❌ E-RAČUNI - Konfiguracija nije postavljena!");
            enabled = false;
            return;
        }
        
        try {
            // Koristi PostERacunProvider direktno
            this.provider = new PostERacunProvider(apiUrl, apiKey, companyVatNumber);
            System.out.println("✅ E-RAČUNI - Provider inicijaliziran: " + provider.getProviderName());
            
        } catch (Exception e) {
            System.err.println("❌ E-RAČUNI - Greška kod inicijalizacije: " + e.getMessage());
            e.printStackTrace();
            // A construction failure disables sending, but provider stays as it was. The status,
            // inbox and connection methods check only provider, not enabled.
            enabled = false;
        }
    }
    
    /**
     * Pošalji e-račun za Sale s callback-om
     * 
     * @param sale Sale za koji se šalje e-račun
     * @param callback Callback za obavijest o rezultatu (može biti null)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacun(Sale sale, ERacunSendCallback callback) {
        // The enabled check comes before the provider check, so a disabled service reports
        // DISABLED even when no provider exists.
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        try {
            Base.openTransaction();
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem E-RAČUN za Sale ID: " + sale.getId());
            System.out.println("========================================");
            
            // 1. Kreiraj ERacun zapis
            ERacun eracun = new ERacun();
            // The row is saved before numbering because getNextBrOznRac needs its generated id.
            eracun.set("status", "PENDING");
            eracun.saveIt();
            
            // 2. Generiraj br_racuna
            String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
            // The invoice number is brOznRac/placeid/register number, joined with "/". Example:
            // 15, 3 and 1 give "15/3/1". A null config value is concatenated as the text "null".
            String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
            String oznPosPr = UgoConfig.readGlobal("general.placeid");
            String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
            
            // This second save writes the number right away so the row is never left unnumbered
            // while the Sale link and XML are built.
            eracun.set("br_racuna", brRacuna);
            eracun.saveIt();
            
            // 3. Poveži Sale s ERacun (eracun_id)
            sale.set("eracun_id", eracun.getId());
            // The Sale is linked before the XML is built. checkStatus, markAsPaid and rejectERacun
            // later reach the ERacun only through this eracun_id.
            sale.saveIt();
            
            System.out.println("   ERacun ID: " + eracun.getId());
            System.out.println("   br_racuna: " + brRacuna);
            System.out.println("   Sale.eracun_id = " + eracun.getId());
            
            // 4. Generiraj UBL XML
            String ublXml = UBLXmlBuilder.generateUBLXml(sale, eracun);
            // The XML is stored before sending, so it exists in the database even if the provider
            // call fails or throws.
            eracun.set("ubl_xml", ublXml);
            eracun.saveIt();
            
            // 5. Pošalji preko provider-a
            ERacunResponse response = provider.sendDocument(sale, ublXml);
            
            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                eracun.markAsSent(documentId);
                System.out.println("✅ E-RAČUN uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                Base.commitTransaction();
                
                if (callback != null) {
                    callback.onSuccess(response);
                }
                
            } else {
                // Greška pri slanju
                System.err.println("❌ E-RAČUN slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
                
                // markAsError stores the provider's message and code first. When error details
                // exist, they then overwrite error_message and are saved again.
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                
                // Spremi error details u error_message polje
                if (response.getErrorDetails() != null) {
                    eracun.set("error_message", response.getErrorDetails());
                    eracun.saveIt();
                }
                
                if (callback != null) {
                    callback.onError(response);
                }
                
                // U error slučaju commitaj transakciju (e-račun je ipak kreiran u bazi)
                Base.commitTransaction();
            }
            
            return response;
            
        } catch (Exception e) {
            // The rollback has its own catch, so a failing rollback cannot hide the original
            // exception. The caller always gets an EXCEPTION response.
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI - Exception: " + e.getMessage());
            e.printStackTrace();
            
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }
    
    /**
     * Pošalji e-račun za Sale (bez callback-a)
     * 
     * @param sale Sale za koji se šalje e-račun
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacun(Sale sale) {
        // This is the same flow as the callback variant, with no notification.
        return sendERacun(sale, null);
    }
    
    /**
     * Pošalji e-račun BEZ otvaranja transakcije (transakcija mora biti već otvorena)
     * 
     * @param sale Sale za koji se šalje e-račun
     * @param eracun ERacun koji je već kreiran i povezan sa Sale
     * @param ublXml Već generisan UBL XML
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunWithoutTransaction(Sale sale, ERacun eracun, String ublXml) {
        
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        try {
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem E-RAČUN za Sale ID: " + sale.getId());
            System.out.println("   ERacun ID: " + eracun.getId());
            // The reported size is ublXml.length(), which counts chars, not encoded bytes.
            System.out.println("   UBL XML: " + ublXml.length() + " bytes");
            System.out.println("========================================");
            
            // Pošalji preko provider-a
            ERacunResponse response = provider.sendDocument(sale, ublXml);
            
            if (response.isSuccess()) {
                System.out.println("✅ E-RAČUN uspješno poslan!");
                System.out.println("   Document ID: " + response.getDocumentId());
            } else {
                System.err.println("❌ E-RAČUN slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
            }
            
            return response;
            
        } catch (Exception e) {
            System.err.println("❌ E-RAČUNI - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }

    /**
     * Provjeri status e-računa
     * 
     * @param sale Sale za koji se provjerava status
     * @return ERacunDocument s detaljnim statusima obrade
     * @throws Exception Ako Sale nema eracun_id ili provider greška
     */
    public ERacunDocument checkStatus(Sale sale) throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        // Sale → eracun_id → ERacun.findById → document_id
        Integer eracunId = sale.getInteger("eracun_id");
        if (eracunId == null) {
            throw new Exception("Sale nema eracun_id (nije poslan kao E-RAČUN)");
        }
        
        ERacun eracun = ERacun.findById(eracunId);
        if (eracun == null) {
            throw new Exception("ERacun zapis ne postoji u bazi");
        }
        
        String documentId = eracun.getString("document_id");
        
        // Only a stored document_id lets the provider be queried. Rows whose send failed, or whose
        // number was not recorded, end in the exception below.
        if (documentId != null && !documentId.isEmpty()) {
            ERacunDocument doc = provider.getStatus(documentId);
            
            // Ažuriraj statuse u ERacun tabeli
            eracun.updateStatuses(doc.getInternalStatus(), doc.getExternalStatus());
            
            // updateStatuses writes the provider's internal and external status to the local row
            // before the document is returned.
            return doc;
        }
        
        throw new Exception("E-RAČUN nema document ID (nije poslan)");
    }
    
    /**
     * Osvježi fiskalizacijski status e-računa
     * 
     * @param eracunId ID ERacun zapisa iz lokalne baze
     * @return Sažetak fiskalizacijskog statusa
     * @throws Exception Ako ERacun ne postoji ili provider greška
     */
    public String refreshFiscalizationStatus(Integer eracunId) throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        // Dohvati ERacun prema ID-u
        ERacun eracun = ERacun.findById(eracunId);
        if (eracun == null) {
            throw new Exception("ERacun zapis ne postoji u bazi");
        }
        
        String documentId = eracun.getString("document_id");
        
        if (documentId != null && !documentId.isEmpty()) {
            // Ako je PostERacunProvider, koristi getLatestFiscalizationStatusDetailed
            if (provider instanceof PostERacunProvider) {
                // Only PostERacunProvider offers the detailed JSON; other providers get the plain
                // summary call below.
                PostERacunProvider postProvider = (PostERacunProvider) provider;
                JSONObject response = postProvider.getLatestFiscalizationStatusDetailed(documentId);
                
                // Ažuriraj polja u bazi
                String fiscalizationResponseId = response.optString("fiscalizationResponseId", null);
                // Missing fields default to null strings and successful=false, so an empty
                // response is recorded as a failed fiscalisation.
                boolean successful = response.optBoolean("successful", false);
                String errorCode = response.optString("errorCode", null);
                String errorMessage = response.optString("errorMessage", null);
                
                eracun.updateFiscalizationStatus(fiscalizationResponseId, successful, errorCode, errorMessage);
                
                System.out.println("E-RAČUNI - Fiskalizacijski status ažuriran u bazi:");
                System.out.println("   fiscalization_response_id: " + fiscalizationResponseId);
                System.out.println("   successful: " + successful);
                System.out.println("   error_code: " + errorCode);
                System.out.println("   error_message: " + errorMessage);
                
                // Vrati sažetak
                String fiscalizationType = response.optString("fiscalizationType", "UNKNOWN");
                // The summary is type plus OK or ERROR, for example "UNKNOWN:ERROR" when the
                // response has no fiscalizationType.
                return fiscalizationType + ":" + (successful ? "OK" : "ERROR");
            } else {
                // Fallback za druge providere
                return provider.getLatestFiscalizationStatus(documentId);
            }
        }
        
        throw new Exception("E-RAČUN nema document ID (nije poslan)");
    }
    
    /**
     * Označi e-račun kao plaćen
     * 
     * @param sale Sale za koji se označava plaćanje
     * @param paymentDate Datum plaćanja
     * @return true ako je uspješno označen
     * @throws Exception Ako Sale nema eracun_id
     */
    public boolean markAsPaid(Sale sale, Date paymentDate) throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        Integer eracunId = sale.getInteger("eracun_id");
        if (eracunId == null) {
            throw new Exception("Sale nema eracun_id (nije poslan kao E-RAČUN)");
        }
        
        ERacun eracun = ERacun.findById(eracunId);
        if (eracun == null) {
            throw new Exception("ERacun zapis ne postoji u bazi");
        }
        
        String documentId = eracun.getString("document_id");
        
        if (documentId != null && !documentId.isEmpty()) {
            // The local ERacun row is not changed here; only the provider is told.
            boolean success = provider.markAsPaid(documentId, paymentDate);
            
            return success;
        }
        
        throw new Exception("E-RAČUN nema document ID (nije poslan)");
    }
    
    /**
     * Odbij e-račun
     * 
     * @param sale Sale za koji se odbija
     * @param reason Razlog odbijanja
     * @return true ako je uspješno odbijen
     * @throws Exception Ako Sale nema e-račun
     */
    public boolean rejectERacun(Sale sale, String reason) throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        Integer eracunId = sale.getInteger("eracun_id");
        if (eracunId == null) {
            throw new Exception("Sale nema eracun_id (nije poslan kao E-RAČUN)");
        }
        
        ERacun eracun = ERacun.findById(eracunId);
        if (eracun == null) {
            throw new Exception("ERacun zapis ne postoji u bazi");
        }
        
        String documentId = eracun.getString("document_id");
        
        if (documentId != null && !documentId.isEmpty()) {
            boolean success = provider.rejectDocument(documentId, reason);
            
            // Local status changes only when the provider confirms. A null reason is stored as
            // "Odbijen: null".
            if (success) {
                eracun.set("status", "REJECTED");
                eracun.set("error_message", "Odbijen: " + reason);
                eracun.saveIt();
            }
            
            return success;
        }
        
        throw new Exception("E-RAČUN nema document ID (nije poslan)");
    }
    
    /**
     * Dohvati inbox
     * 
     * @return Lista ERacunDocument objekata
     * @throws Exception Ako provider greška
     */
    public List<ERacunDocument> getInbox() throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        return provider.getInbox();
    }
    
    /**
     * Dohvati outbox status
     * 
     * @return Lista ERacunDocument objekata
     * @throws Exception Ako provider greška
     */
    public List<ERacunDocument> getOutboxStatus() throws Exception {
        if (provider == null) {
            throw new Exception("Provider nije inicijaliziran");
        }
        
        return provider.getOutboxStatus();
    }
    
    /**
     * Testiraj konekciju s ERacun API-jem
     * 
     * @return true ako je konekcija uspješna
     */
    public boolean testConnection() {
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran");
            return false;
        }
        
        return provider.testConnection();
    }
    
    /**
     * Dohvati enabled status
     * 
     * @return true ako su E-RAČUNI omogućeni
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Omogući/onemogući E-RAČUNI servis
     * 
     * @param enabled True za omogućiti, false za onemogućiti
     */
    public void setEnabled(boolean enabled) {
        // Turning the flag on does not rebuild the provider; send methods still return NO_PROVIDER
        // while provider is null.
        this.enabled = enabled;
        System.out.println("E-RAČUNI - Enabled: " + enabled);
    }
    
    /**
     * Reload konfiguracije
     */
    public void reload() {
        System.out.println("E-RAČUNI - Reloadam konfiguraciju...");
        // Reload repeats the constructor order: config first, then provider.
        loadConfiguration();
        initializeProvider();
    }
    
    /**
     * Dohvati trenutni provider
     * 
     * @return ERacunApiProvider ili null
     */
    public ERacunApiProvider getProvider() {
        // May return null when configuration was incomplete at startup.
        return provider;
    }
    
    /**
     * Pošalji e-račun iz liste URetailItem objekata s AccountingCustomerParty i ručno dodanim prilogom.
     * Sprema samo u ERacun tablicu, bez Sale zapisa.
     * 
     * @param retailItems Lista URetailItem objekata
     * @param customerParty Primatelj računa (AccountingCustomerParty)
     * @param attachmentUrl URL prilog za račun (opcionalno, može biti null)
     * @param attachmentBase64 Base64 encoded sadržaj priloga (opcionalno, može biti null)
     * @param attachmentFilename Naziv datoteke priloga (obavezno ako postoji attachmentBase64)
     * @param attachmentMimeType MIME tip priloga (opcionalno)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromRetailItems(List<URetailItem> retailItems, 
                                                     AccountingCustomerParty customerParty,
                                                     String attachmentUrl,
                                                     String attachmentBase64,
                                                     String attachmentFilename,
                                                     String attachmentMimeType) {
        // References and note are passed as null.
        return sendERacunFromRetailItems(retailItems, customerParty, attachmentUrl, 
                                         attachmentBase64, attachmentFilename, attachmentMimeType, null, null);
    }
    
    /**
     * Pošalji e-račun iz liste URetailItem objekata s AccountingCustomerParty i prilogom - s referencama
     * 
     * @param retailItems Lista URetailItem objekata
     * @param customerParty Primatelj računa (AccountingCustomerParty)
     * @param attachmentUrl URL prilog za račun (opcionalno, može biti null)
     * @param attachmentBase64 Base64 encoded sadržaj priloga (opcionalno, može biti null)
     * @param attachmentFilename Naziv datoteke priloga (obavezno ako postoji attachmentBase64)
     * @param attachmentMimeType MIME tip priloga (opcionalno)
     * @param orderReference Referenca na narudžbenicu
     * @param despatchReference Referenca na otpremnicu
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromRetailItems(List<URetailItem> retailItems, 
                                                     AccountingCustomerParty customerParty,
                                                     String attachmentUrl,
                                                     String attachmentBase64,
                                                     String attachmentFilename,
                                                     String attachmentMimeType,
                                                     String orderReference,
                                                     String despatchReference) {
        // The note is passed as null.
        return sendERacunFromRetailItems(retailItems, customerParty, attachmentUrl,
                                         attachmentBase64, attachmentFilename, attachmentMimeType,
                                         orderReference, despatchReference, null);
    }
    
    /**
     * Pošalji e-račun iz liste URetailItem objekata s AccountingCustomerParty i prilogom - s referencama i napomenom
     * 
     * @param retailItems Lista URetailItem objekata
     * @param customerParty Primatelj računa (AccountingCustomerParty)
     * @param attachmentUrl URL prilog za račun (opcionalno, može biti null)
     * @param attachmentBase64 Base64 encoded sadržaj priloga (opcionalno, može biti null)
     * @param attachmentFilename Naziv datoteke priloga (obavezno ako postoji attachmentBase64)
     * @param attachmentMimeType MIME tip priloga (opcionalno)
     * @param orderReference Referenca na narudžbenicu
     * @param despatchReference Referenca na otpremnicu
     * @param generalNote Napomena e-računa (general_note polje)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromRetailItems(List<URetailItem> retailItems, 
                                                     AccountingCustomerParty customerParty,
                                                     String attachmentUrl,
                                                     String attachmentBase64,
                                                     String attachmentFilename,
                                                     String attachmentMimeType,
                                                     String orderReference,
                                                     String despatchReference,
                                                     String generalNote) {
        
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        // A null or empty list is rejected before any transaction opens, so nothing is written.
        if (retailItems == null || retailItems.isEmpty()) {
            return ERacunResponse.error("Nema stavki za slanje", "NO_ITEMS");
        }
        
        try {
            Base.openTransaction();
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem E-RAČUN (samo ERacun tablica)");
            System.out.println("   Broj stavki: " + retailItems.size());
            System.out.println("   Primatelj: " + (customerParty != null ? customerParty.getName() : "N/A"));
            System.out.println("========================================");
            
            // 1. Kreiraj ERacun zapis
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            // tip_poruke "Invoice" is what copyEracunStavkeFromOriginal looks for when a storno or
            // copy is made later.
            eracun.set("tip_poruke", "Invoice"); // Default tip poruke za račune
            eracun.saveIt();
            
            // 2. Generiraj br_racuna
            String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
            String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
            String oznPosPr = UgoConfig.readGlobal("general.placeid");
            String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
            
            eracun.set("br_racuna", brRacuna);
            
            // Spremi operator ID i operator podatke
            try {
                // The retail path reads the user from UgoRetail and stores the user id as
                // operator_id and the oib as operator_name. The desktop paths store oib and
                // full_name instead.
                User currentUser = UgoRetail.getUser();
                if (currentUser != null) {
                    eracun.set("operator_id", currentUser.getId());
                    eracun.set("operator_name", currentUser.getString("oib"));
                }
            } catch (Exception ex) {
                // A failure to read the operator is only logged; the invoice is still created
                // without operator fields.
                System.err.println("E-RAČUNI - Ne mogu dohvatiti operatora: " + ex.getMessage());
            }
            
            // Način plaćanja
            eracun.set("nacin_placanja", "P3");
            
            // Spremi informacije o primatelju
            if (customerParty != null) {
                eracun.set("name_receiver", customerParty.getName());
                eracun.set("oib_receiver", customerParty.getOib());
            }
            
            // Spremi general_note ako je prosljeđen
            if (generalNote != null && !generalNote.trim().isEmpty()) {
                // The stored note is trimmed and blank notes are not stored, but the XML builder
                // below receives generalNote untrimmed.
                eracun.set("general_note", generalNote.trim());
                System.out.println("   general_note: " + generalNote.trim());
            }
            
            eracun.saveIt();
            
            System.out.println("   ERacun ID: " + eracun.getId());
            System.out.println("   br_racuna: " + brRacuna);
            
            // 3. Generiraj UBL XML direktno iz URetailItem stavki s AccountingCustomerParty
            String previewXml = UBLXmlBuilder.generateUBLXmlFromRetailItems(retailItems, eracun, null, customerParty, attachmentUrl, orderReference, despatchReference, generalNote);
            
            System.out.println("E-RAČUNI - Preview XML generiran: " + previewXml.length() + " bytes");
            
            // 4. Generiraj PDF vizualizaciju iz XML-a
            String pdfBase64 = null;
            String pdfFilename = null;
            // A PDF failure is logged and leaves pdfBase64 null. The invoice is then sent without
            // the visualisation instead of being aborted.
            try {
                System.out.println("E-RAČUNI - Pokrećem generiranje PDF vizualizacije...");
                byte[] pdfBytes = ERacunPdfGenerator.generatePdfToBytes(previewXml);
                
                // Pretvori u Base64
                pdfBase64 = Base64.getEncoder().encodeToString(pdfBytes);
                // br_racuna contains slashes, which are not valid in a file name. Example:
                // "15/3/1" gives "racun_15-3-1.pdf".
                pdfFilename = "racun_" + brRacuna.replace("/", "-") + ".pdf";
                
                System.out.println("E-RAČUNI - PDF vizualizacija generirana: " + pdfFilename + " (" + pdfBytes.length + " bytes, Base64: " + pdfBase64.length() + " chars)");
            } catch (Exception pdfEx) {
                System.err.println("E-RAČUNI - Upozorenje: Nije moguće generirati PDF vizualizaciju: " + pdfEx.getMessage());
                pdfEx.printStackTrace();
                // Nastavi bez PDF-a - ne blokiraj proces ako PDF ne može biti generiran
            }
            
            // 5. Dodaj PDF vizualizaciju u XML (prije AccountingSupplierParty)
            String ublXml = previewXml;
            
            if (pdfBase64 != null && pdfFilename != null) {
                int supplierPos = ublXml.indexOf("<cac:AccountingSupplierParty>");
                // The PDF is spliced in by text position. If the supplier party tag is not found
                // (-1) or sits at index 0, no PDF is added and the send goes on without it.
                // Placing it before AccountingSupplierParty keeps AdditionalDocumentReference
                // ahead of the supplier in UBL element order.
                if (supplierPos > 0) {
                    StringBuilder pdfAttachmentXml = new StringBuilder();
                    pdfAttachmentXml.append("\n");
                    
                    UBLXmlBuilder.appendAttachment(pdfAttachmentXml, null, 
                                                   pdfBase64, pdfFilename, "application/pdf");
                    
                    ublXml = ublXml.substring(0, supplierPos) + 
                             pdfAttachmentXml.toString() + 
                             ublXml.substring(supplierPos);
                    
                    System.out.println("E-RAČUNI - PDF vizualizacija dodana u XML (prije AccountingSupplierParty)");
                }
            }
            
            // 6. Dodaj ručni Base64 prilog (ako postoji)
            if (attachmentBase64 != null && !attachmentBase64.isEmpty() && attachmentFilename != null) {
                // Pronađi poziciju nakon zadnjeg AdditionalDocumentReference ili prije AccountingSupplierParty
                int lastAttachmentEnd = ublXml.lastIndexOf("</cac:AdditionalDocumentReference>");
                // The manual attachment goes after the last AdditionalDocumentReference. When the
                // PDF was inserted above, it therefore lands after the PDF. Only without any such
                // element does it fall back to the position before the supplier party.
                int insertPos;
                if (lastAttachmentEnd > 0) {
                    // The insert point is the index just past the closing tag. Example: a tag
                    // ending at index 500 with length 34 gives an insert point of 534.
                    insertPos = lastAttachmentEnd + "</cac:AdditionalDocumentReference>".length();
                } else {
                    // Nema attachmenta, ubaci prije AccountingSupplierParty
                    int supplierPos = ublXml.indexOf("<cac:AccountingSupplierParty>");
                    insertPos = supplierPos > 0 ? supplierPos : -1;
                }
                
                // When neither marker is found, insertPos is -1 and the manual attachment is
                // dropped with no error. A match at index 0 is treated the same way.
                if (insertPos > 0) {
                    StringBuilder attachmentXml = new StringBuilder();
                    attachmentXml.append("\n");
                    
                    UBLXmlBuilder.appendAttachment(attachmentXml, null, 
                                                   attachmentBase64, attachmentFilename, attachmentMimeType);
                    
                    ublXml = ublXml.substring(0, insertPos) + attachmentXml.toString() + ublXml.substring(insertPos);
                    
                    System.out.println("E-RAČUNI - Dodan ručni Base64 prilog u XML: " + attachmentFilename);
                }
            }
            
            // 7. Spremi finalni XML u bazu
            eracun.set("ubl_xml", ublXml);
            eracun.saveIt();
            
            // The log copy is written before sending, so the XML is kept on disk even when the
            // provider rejects it. Logging errors are swallowed inside saveXmlLog.
            System.out.println("E-RAČUNI - UBL XML spremljen u bazu: " + ublXml.length() + " bytes");
            
            // DEBUG: Spremi XML u file za pregled (uklj. i PDF u Base64)
            saveXmlLog(ublXml, brRacuna);
            
            // 8. Pošalji preko provider-a
            ERacunResponse response = provider.sendDocumentWithoutSale(ublXml);
            
            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                // Lines are saved only after a successful send and inside the same transaction. A
                // failure on one item is logged and skipped; it neither aborts the rest nor rolls
                // back the invoice.
                eracun.markAsSent(documentId);
                System.out.println("✅ E-RAČUN uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                // Row id and number go into the response only on success here. An error response
                // carries neither.
                response.setEracunId(eracun.getId());
                response.setBrRacuna(eracun.getString("br_racuna"));
                
                // 9. Spremi stavke u eracun_stavke tabelu
                saveEracunStavkeFromRetail(eracun, retailItems);
                
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                System.err.println("❌ E-RAČUN slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
            }
            
            // The commit runs on both outcomes, so a failed send stays in the database with its
            // error status and number. Only an exception rolls everything back.
            Base.commitTransaction();
            
            System.out.println("E-RAČUNI - ERacun ID: " + eracun.getId());
            
            return response;
            
        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }
    
    /**
     * Pošalji e-račun iz liste SaleItem objekata s AccountingCustomerParty
     * Koristi se kada se kreira račun iz izdatnice.
     * Stavke se spremaju u eracun_stavke tablicu.
     * 
     * @param saleItems Lista SaleItem objekata (iz izdatnice)
     * @param customerParty Primatelj računa (AccountingCustomerParty)
     * @param attachmentUrl URL prilog za račun (opcionalno, može biti null)
     * @param attachmentBase64 Base64 encoded sadržaj priloga (opcionalno)
     * @param attachmentFilename Naziv datoteke priloga (opcionalno)
     * @param attachmentMimeType MIME tip priloga (opcionalno)
     * @param orderReference Referenca narudžbe (opcionalno)
     * @param despatchReference Referenca otpremnice (opcionalno)
     * @param generalNote Napomena e-računa (opcionalno)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromSaleItems(List<SaleItem> saleItems,
            AccountingCustomerParty customerParty,
            String attachmentUrl,
            String attachmentBase64,
            String attachmentFilename,
            String attachmentMimeType,
            String orderReference,
            String despatchReference,
            String generalNote) {
        
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        // A null or empty list is rejected before any transaction opens.
        if (saleItems == null || saleItems.isEmpty()) {
            return ERacunResponse.error("Nema stavki za slanje", "NO_ITEMS");
        }
        
        try {
            Base.openTransaction();
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem E-RAČUN iz izdatnice (SaleItems)");
            System.out.println("   Broj stavki: " + saleItems.size());
            System.out.println("   Primatelj: " + (customerParty != null ? customerParty.getName() : "N/A"));
            System.out.println("========================================");
            
            // 1. Kreiraj ERacun zapis
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            eracun.set("tip_poruke", "Invoice");
            eracun.saveIt();
            
            // 2. Generiraj br_racuna
            String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
            String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
            String oznPosPr = UgoConfig.readGlobal("general.placeid");
            String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
            
            eracun.set("br_racuna", brRacuna);
            
            // Spremi operator info
            try {
                // This path stores the oib as operator_id and full_name as operator_name, from
                // UgoDesktopView.
                User currentUser = UgoDesktopView.getUser();
                if (currentUser != null) {
                    eracun.set("operator_id", currentUser.getString("oib"));
                    eracun.set("operator_name", currentUser.getString("full_name"));
                }
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - Ne mogu dohvatiti operator info: " + ex.getMessage());
            }
            
            // Način plaćanja
            eracun.set("nacin_placanja", "P3");
            
            // Spremi informacije o primatelju
            if (customerParty != null) {
                eracun.set("oib_receiver", customerParty.getOib());
                eracun.set("name_receiver", customerParty.getName());
            }
            
            // Spremi general_note ako je prosljeđen
            if (generalNote != null && !generalNote.trim().isEmpty()) {
                eracun.set("general_note", generalNote.trim());
                System.out.println("   general_note: " + generalNote.trim());
            }
            
            eracun.saveIt();
            
            System.out.println("   ERacun ID: " + eracun.getId());
            System.out.println("   br_racuna: " + brRacuna);
            
            // 3. Generiraj UBL XML iz SaleItem stavki
            String previewXml = UBLXmlBuilder.generateUBLXmlFromSaleItems(saleItems, eracun, customerParty, attachmentUrl, orderReference, despatchReference, generalNote);
            
            System.out.println("E-RAČUNI - Preview XML generiran: " + previewXml.length() + " bytes");
            
            // 4. Generiraj PDF vizualizaciju
            String pdfBase64Gen = null;
            String pdfFilename = null;
            try {
                System.out.println("E-RAČUNI - Pokrećem generiranje PDF vizualizacije...");
                byte[] pdfBytes = ERacunPdfGenerator.generatePdfToBytes(previewXml);
                
                pdfBase64Gen = Base64.getEncoder().encodeToString(pdfBytes);
                pdfFilename = "racun_" + brRacuna.replace("/", "-") + ".pdf";
                
                System.out.println("E-RAČUNI - PDF vizualizacija generirana: " + pdfFilename + " (" + pdfBytes.length + " bytes)");
            } catch (Exception pdfEx) {
                System.err.println("E-RAČUNI - Upozorenje: Nije moguće generirati PDF vizualizaciju: " + pdfEx.getMessage());
            }
            
            // 5. Dodaj PDF u XML (prije AccountingSupplierParty)
            String ublXml = previewXml;
            
            if (pdfBase64Gen != null && pdfFilename != null) {
                int supplierPos = ublXml.indexOf("<cac:AccountingSupplierParty>");
                // The PDF is inserted only when the supplier party tag is found past index 0.
                // Otherwise the invoice is sent without the visualisation, as in the retail path.
                if (supplierPos > 0) {
                    StringBuilder pdfAttachmentXml = new StringBuilder();
                    pdfAttachmentXml.append("\n");
                    UBLXmlBuilder.appendAttachment(pdfAttachmentXml, null, 
                                                   pdfBase64Gen, pdfFilename, "application/pdf");
                    
                    ublXml = ublXml.substring(0, supplierPos) + 
                             pdfAttachmentXml.toString() + 
                             ublXml.substring(supplierPos);
                    
                    System.out.println("E-RAČUNI - PDF vizualizacija dodana u XML");
                }
            }
            
            // 6. Dodaj ručni Base64 prilog ako postoji
            if (attachmentBase64 != null && !attachmentBase64.isEmpty() && attachmentFilename != null) {
                int lastAttachmentEnd = ublXml.lastIndexOf("</cac:AdditionalDocumentReference>");
                int insertPos;
                // The manual attachment follows the last AdditionalDocumentReference, so it goes
                // after the PDF when one was added. Otherwise it goes before the supplier party;
                // with neither marker it is skipped.
                if (lastAttachmentEnd > 0) {
                    insertPos = lastAttachmentEnd + "</cac:AdditionalDocumentReference>".length();
                } else {
                    int supplierPos = ublXml.indexOf("<cac:AccountingSupplierParty>");
                    insertPos = supplierPos > 0 ? supplierPos : -1;
                }
                
                if (insertPos > 0) {
                    StringBuilder attachXml = new StringBuilder();
                    attachXml.append("\n");
                    UBLXmlBuilder.appendAttachment(attachXml, null, 
                                                   attachmentBase64, attachmentFilename, attachmentMimeType);
                    
                    ublXml = ublXml.substring(0, insertPos) + attachXml.toString() + ublXml.substring(insertPos);
                    System.out.println("E-RAČUNI - Dodan ručni Base64 prilog u XML: " + attachmentFilename);
                }
            }
            
            // 7. Spremi finalni XML u bazu
            eracun.set("ubl_xml", ublXml);
            eracun.saveIt();
            
            System.out.println("E-RAČUNI - UBL XML spremljen u bazu: " + ublXml.length() + " bytes");
            
            // DEBUG: Spremi XML u file za pregled
            saveXmlLog(ublXml, brRacuna);
            
            // 8. Pošalji preko provider-a
            ERacunResponse response = provider.sendDocumentWithoutSale(ublXml);
            
            if (response.isSuccess()) {
                String documentId = response.getDocumentId();
                // Lines are written only after a successful send, from the same saleItems used to
                // build the XML.
                eracun.markAsSent(documentId);
                System.out.println("✅ E-RAČUN uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                response.setEracunId(eracun.getId());
                response.setBrRacuna(eracun.getString("br_racuna"));
                
                // 9. Spremi stavke u eracun_stavke tabelu
                saveEracunStavke(eracun, saleItems);
                
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                System.err.println("❌ E-RAČUN slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
            }
            
            // The commit runs on both outcomes, so failed sends keep their error status; only an
            // exception rolls back.
            Base.commitTransaction();
            
            System.out.println("E-RAČUNI - ERacun ID: " + eracun.getId());
            
            return response;
            
        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }
    
    /**
     * Pošalji e-račun iz Order objekta (stavke iz order.getAll(SaleItem.class))
     * 
     * @param order Order objekt (izvor podataka)
     * @param customerParty Primatelj računa (opcionalno, može biti null)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromOrder(Order order,
            AccountingCustomerParty customerParty) {
        // saleItems is null, so the lines come from the order.
        return sendERacunFromOrder(order, customerParty, null);
    }
    
    /**
     * Pošalji e-račun iz Order objekta s optional parametrima
     * 
     * VAŽNO: Stavke se spremaju u ERacunStavka tablicu (NE u SaleItem)!
     * 
     * Stavke za spremanje:
     * - Ako je saleItems proslijeđen (not null, not empty) - koristi ga
     * - Inače koristi order.getAll(SaleItem.class)
     * 
     * @param order Order objekt (izvor podataka)
     * @param customerParty Primatelj računa (opcionalno, može biti null)
     * @param saleItems Opcionalna override-ana lista stavki (može biti null)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromOrder(Order order,
            AccountingCustomerParty customerParty,
            List<SaleItem> saleItems) {
        return sendERacunFromOrder(order, customerParty, saleItems, null, null);
    }
    
    /**
     * Pošalji e-račun iz Order objekta s optional parametrima i referencama
     * 
     * @param order Order objekt (izvor podataka)
     * @param customerParty Primatelj računa (opcionalno, može biti null)
     * @param saleItems Opcionalna override-ana lista stavki (može biti null)
     * @param orderReference Referenca na narudžbenicu (opcionalno)
     * @param despatchReference Referenca na otpremnicu (opcionalno)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromOrder(Order order,
            AccountingCustomerParty customerParty,
            List<SaleItem> saleItems,
            String orderReference,
            String despatchReference) {
        // The note is passed as null.
        return sendERacunFromOrder(order, customerParty, saleItems, orderReference, despatchReference, null);
    }
    
    /**
     * Pošalji e-račun iz Order objekta s optional parametrima i napomenom
     * 
     * @param order Order objekt (izvor podataka)
     * @param customerParty Primatelj računa (opcionalno, može biti null)
     * @param saleItems Opcionalna override-ana lista stavki (može biti null)
     * @param orderReference Referenca na narudžbenicu (opcionalno)
     * @param despatchReference Referenca na otpremnicu (opcionalno)
     * @param generalNote Napomena e-računa (opcionalno, može biti null)
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendERacunFromOrder(Order order,
            AccountingCustomerParty customerParty,
            List<SaleItem> saleItems,
            String orderReference,
            String despatchReference,
            String generalNote) {
        
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        // A null order is rejected before the transaction, so no row is created.
        if (order == null) {
            return ERacunResponse.error("Order je null", "NO_ORDER");
        }
        
        try {
            Base.openTransaction();
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI - Šaljem E-RAČUN iz Order-a (samo ERacun tablica)");
            System.out.println("   Order ID: " + order.getId());
            System.out.println("   Primatelj: " + (customerParty != null ? customerParty.getName() : "N/A"));
            System.out.println("   Proslijeđene stavke: " + (saleItems != null ? saleItems.size() : "NULL (koristi order.getAll)"));
            System.out.println("========================================");
            
            // 1. Kreiraj ERacun zapis
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            eracun.saveIt();
            
            // 2. Generiraj br_racuna
            String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
            String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
            String oznPosPr = UgoConfig.readGlobal("general.placeid");
            String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
            
            eracun.set("br_racuna", brRacuna);
            // "Invoice" lets a later XML storno or copy find this row's lines by br_racuna.
            eracun.set("tip_poruke", "Invoice"); // Default tip poruke za račune iz Order-a
            
            // Spremi operator ID i operator ime
            try {
                User currentUser = UgoDesktopView.getUser();
                if (currentUser != null) {
                    eracun.set("operator_id", currentUser.getString("oib"));
                    eracun.set("operator_name", currentUser.getString("full_name"));
                }
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - Ne mogu dohvatiti operator info: " + ex.getMessage());
            }
            
            // Način plaćanja
            eracun.set("nacin_placanja", "P3");
            
            // Spremi informacije o primatelju
            if (customerParty != null) {
                eracun.set("oib_receiver", customerParty.getOib());
                eracun.set("name_receiver", customerParty.getName());
            }
            
            // Spremi general_note ako je prosljeđen
            if (generalNote != null && !generalNote.trim().isEmpty()) {
                eracun.set("general_note", generalNote.trim());
                System.out.println("   general_note: " + generalNote.trim());
            }
            
            eracun.saveIt();
            
            System.out.println("   ERacun ID: " + eracun.getId());
            System.out.println("   br_racuna: " + brRacuna);
            System.out.println("   tip_poruke: Invoice");
            
            // 3. Generiraj UBL XML iz Order sa stavkama - s optional referencama
            String previewXml = UBLXmlBuilder.generateUBLXmlFromOrder(order, eracun, customerParty, saleItems, orderReference, despatchReference, generalNote);
            
            System.out.println("E-RAČUNI - Preview XML generiran: " + previewXml.length() + " bytes");
            
            // 4. Generiraj PDF vizualizaciju iz XML-a
            String pdfBase64 = null;
            String pdfFilename = null;
            try {
                System.out.println("E-RAČUNI - Pokrećem generiranje PDF vizualizacije...");
                byte[] pdfBytes = ERacunPdfGenerator.generatePdfToBytes(previewXml);
                
                // Pretvori u Base64
                pdfBase64 = Base64.getEncoder().encodeToString(pdfBytes);
                pdfFilename = "racun_" + brRacuna.replace("/", "-") + ".pdf";
                
                System.out.println("E-RAČUNI - PDF vizualizacija generirana: " + pdfFilename + " (" + pdfBytes.length + " bytes, Base64: " + pdfBase64.length() + " chars)");
            } catch (Exception pdfEx) {
                System.err.println("E-RAČUNI - Upozorenje: Nije moguće generirati PDF vizualizaciju: " + pdfEx.getMessage());
                pdfEx.printStackTrace();
                // Nastavi bez PDF-a - ne blokiraj proces ako PDF ne može biti generiran
            }
            
            // 5. Generiraj finalni XML - s PDF vizualizacijom u prilogu (ako je generirana) - s optional referencama
            String ublXml;
            // The Order path rebuilds the whole XML with the PDF attachment instead of splicing
            // strings. The PDF was rendered from previewXml, so both builder calls must get the
            // same inputs or the PDF will not match the sent XML.
            if (pdfBase64 != null && pdfFilename != null) {
                ublXml = UBLXmlBuilder.generateUBLXmlFromOrderWithAttachment(order, eracun, customerParty, saleItems, orderReference, despatchReference,
                                                                              pdfBase64, pdfFilename, "application/pdf", generalNote);
                System.out.println("E-RAČUNI - Finalni XML s PDF attachment-om generiran: " + ublXml.length() + " bytes");
            } else {
                // When PDF generation failed, the preview XML is sent unchanged. It carries no
                // visualisation, but its content matches the PDF-enabled variant.
                ublXml = previewXml; // Gotovi XML bez PDF-a ako generiranje nije uspjelo
                System.out.println("E-RAČUNI - Koristi XML bez PDF attachment-a");
            }
            
            // 6. Spremi finalni XML u bazu
            eracun.set("ubl_xml", ublXml);
            eracun.saveIt();
            
            System.out.println("E-RAČUNI - UBL XML spremljen u bazu: " + ublXml.length() + " bytes");
            
            // DEBUG: Spremi XML u file za pregled (uklj. i PDF u Base64)
            saveXmlLog(ublXml, brRacuna);
            
            // 7. Pošalji preko provider-a
            ERacunResponse response = provider.sendDocumentWithoutSale(ublXml);
            
            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                eracun.markAsSent(documentId);
                System.out.println("✅ E-RAČUN uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                response.setEracunId(eracun.getId());
                response.setBrRacuna(eracun.getString("br_racuna"));
                
                // 8. Spremi stavke u ERacunStavka tablicu (NE u SaleItem!)
                // Uzmi stavke iz saleItems parametra ili direktno iz Order-a ako je NULL ili prazno
                List<SaleItem> itemsToSave = saleItems;
                // The override list is used only when it has items; null or empty falls back to
                // all SaleItems of the order. XML generation received the raw saleItems argument,
                // so any fallback there is up to the builder.
                if (itemsToSave == null || itemsToSave.isEmpty()) {
                    itemsToSave = order.getAll(SaleItem.class);
                }
                saveEracunStavke(eracun, itemsToSave);
                
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                System.err.println("❌ E-RAČUN slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
            }
            
            Base.commitTransaction();
            
            System.out.println("E-RAČUNI - ERacun ID: " + eracun.getId());
            
            return response;
            
        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }
    
    /**
     * Pošalji STORNO (CreditNote) e-račun iz Order-a
     * Šalje dokument s tip_poruke="Storno" prema API-ju.
     * 
     * @param order Narudžba koja se stornira
     * @param customerParty Primatelj računa
     * @param saleItems Lista stavki koje se storniraju
     * @param originalBrRacuna Broj originalnog računa koji se stornira
     * @param originalIssueDate Datum originalnog računa
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendStornoERacunFromOrder(Order order,
            AccountingCustomerParty customerParty,
            List<SaleItem> saleItems,
            String originalBrRacuna,
            java.util.Date originalIssueDate) {
        
        if (!enabled) {
            System.out.println("⚠️ E-RAČUNI STORNO - Servis nije omogućen (enabled=false)");
            return ERacunResponse.error("E-RAČUNI servis nije omogućen", "DISABLED");
        }
        
        if (provider == null) {
            System.err.println("❌ E-RAČUNI STORNO - Provider nije inicijaliziran!");
            return ERacunResponse.error("Provider nije inicijaliziran", "NO_PROVIDER");
        }
        
        if (order == null) {
            return ERacunResponse.error("Order je null", "NO_ORDER");
        }
        
        // A storno needs the original number; an empty string is rejected the same way as null.
        // originalIssueDate is not checked here.
        if (originalBrRacuna == null || originalBrRacuna.isEmpty()) {
            return ERacunResponse.error("Broj originalnog računa je obavezan za storno", "NO_ORIGINAL_INVOICE");
        }
        
        try {
            Base.openTransaction();
            
            System.out.println("========================================");
            System.out.println("E-RAČUNI STORNO - Šaljem CreditNote iz Order-a");
            System.out.println("   Order ID: " + order.getId());
            System.out.println("   Primatelj: " + (customerParty != null ? customerParty.getName() : "N/A"));
            System.out.println("   Original račun: " + originalBrRacuna);
            System.out.println("   Original datum: " + originalIssueDate);
            System.out.println("   Proslijeđene stavke: " + (saleItems != null ? saleItems.size() : "NULL (koristi order.getAll)"));
            System.out.println("========================================");
            
            // 1. Kreiraj ERacun zapis
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            eracun.saveIt();
            
            // 2. Generiraj br_racuna
            String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
            String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
            String oznPosPr = UgoConfig.readGlobal("general.placeid");
            String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
            
            eracun.set("br_racuna", brRacuna);
            // This storno row sets no reference. The duplicate check in sendStornoXml, which
            // matches on reference, does not see it.
            eracun.set("tip_poruke", "Storno"); // Tip poruke je STORNO
            eracun.saveIt();
            
            System.out.println("   ERacun ID: " + eracun.getId());
            System.out.println("   br_racuna: " + brRacuna);
            System.out.println("   tip_poruke: Storno");
            
            // 3. Generiraj storno XML
            String ublXml = UBLXmlBuilder.generateCreditNoteXmlFromOrder(order, eracun, customerParty, saleItems, originalBrRacuna, originalIssueDate);
            // A storno built from an Order carries no PDF and saves no lines to eracun_stavke.
            // Only the row and its XML are kept.
            eracun.set("ubl_xml", ublXml);
            eracun.saveIt();
            
            System.out.println("E-RAČUNI STORNO - Korektivni Invoice XML generiran: " + ublXml.length() + " bytes");
            
            // 4. Pošalji preko provider-a
            ERacunResponse response = provider.sendDocumentWithoutSale(ublXml);
            
            if (response.isSuccess()) {
                String documentId = response.getDocumentId();
                eracun.markAsSent(documentId);
                System.out.println("✅ E-RAČUN STORNO uspješno poslan!");
                System.out.println("   Document ID: " + documentId);
                
                response.setEracunId(eracun.getId());
                response.setBrRacuna(eracun.getString("br_racuna"));
                
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                System.err.println("❌ E-RAČUN STORNO slanje neuspješno!");
                System.err.println("   Error: " + response.getMessage());
            }
            
            // Failed stornos are committed with their error status; only an exception rolls back.
            Base.commitTransaction();
            
            System.out.println("E-RAČUNI STORNO - ERacun ID: " + eracun.getId());
            
            return response;
            
        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI STORNO - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI STORNO - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }
    
    /**
     * Pošalji STORNO (korektivni Invoice) e-račun koristeći postojeći XML originalnog računa
     *
     * - Odbija slanje ako za originalni račun već postoji Storno zapis
     * - Kreira novi ERacun zapis s tip_poruke "Storno" i referencom na originalni račun
     * - Nakon uspješnog slanja dodjeljuje novi br_racuna i kopira stavke originala s negativnim količinama
     *
     * @param originalInvoiceXml Već generirani UBL XML originalnog računa
     * @param originalBrRacuna Broj originalnog računa koji se stornira
     * @param originalIssueDate Datum originalnog računa
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendStornoXml(String originalInvoiceXml,
            String originalBrRacuna,
            java.util.Date originalIssueDate) {

        System.out.println("========================================");
        System.out.println("E-RAČUNI STORNO XML - Slanje CreditNote");
        System.out.println("Original račun: " + originalBrRacuna);
        // originalInvoiceXml must not be null. This length call is outside the try, so a null
        // throws NullPointerException to the caller instead of returning an error response.
        System.out.println("Original XML size: " + originalInvoiceXml.length() + " chars");
        System.out.println("========================================");

        // This method has no enabled or provider check. A null provider surfaces as
        // NullPointerException at the send, which is caught, rolled back and returned as
        // EXCEPTION.
        try {
            //  VALIDACIJA: Provjeri je li račun već storniran
            ERacun existingStorno = ERacun.findFirst(
                "reference = ? AND tip_poruke = ? AND (internal_status IS NULL OR internal_status <> ?)", 
                originalBrRacuna,
                "Storno",
                "FAILED"
            );
            
            // Any Storno row whose reference equals this number counts unless its internal_status
            // is FAILED. A failed storno below is committed with internal_status FAILED, so a
            // retry after a failed attempt is allowed. Rows from
            // sendStornoERacunFromOrder never set reference and are not seen here. The check runs
            // before the transaction opens, so it only sees committed rows.
            if (existingStorno != null) {
                System.err.println("E-RAČUNI STORNO - Račun već storniran! Reference: " + originalBrRacuna);
                return ERacunResponse.error(
                    "Račun " + originalBrRacuna + " je već storniran!", 
                    "ALREADY_STORNOED"
                );
            }
            
            // The transaction opens only after the duplicate check. The early return above
            // therefore never leaves a transaction open.
            Base.openTransaction();

            // 1. Kreiraj ERacun zapis s tip_poruke "Storno"
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            eracun.set("tip_poruke", "Storno");
            // The reference column ties the storno to the original number. The duplicate check
            // above depends on it.
            eracun.set("reference", originalBrRacuna); // ← Poveži s originalnim računom!
            eracun.saveIt();
            
            System.out.println("E-RAČUNI STORNO XML - Kreiran ERacun zapis, ID: " + eracun.getId());
            System.out.println("E-RAČUNI STORNO XML - Reference (original): " + originalBrRacuna);

            // 2. Generiraj storno XML iz originalnog XML-a
            String creditNoteXml = UBLXmlBuilder.generateCreditNoteXmlFromInvoiceXml(
                originalInvoiceXml, 
                originalBrRacuna, 
                originalIssueDate,
                eracun.getId());
            System.out.println("E-RAČUNI STORNO XML - Korektivni Invoice XML generiran (" + creditNoteXml.length() + " chars)");

            // 3. Spremi XML u bazu
            eracun.set("ubl_xml", creditNoteXml);
            eracun.saveIt();

            System.out.println("E-RAČUNI STORNO XML - XML spremljen u bazu");

            // 4. Pošalji preko providera
            ERacunResponse response = provider.sendDocumentWithoutSale(creditNoteXml);

            if (response.isSuccess()) {
                eracun.markAsSent(response.getDocumentId());
                // internal_status is set after markAsSent and written by the saveIt after
                // numbering.
                eracun.set("internal_status", "OK");
                
                //  IZRAČUNAJ I SPREMI BR_RACUNA
                String brOznRac = ERacun.getNextBrOznRac(eracun.getId());
                String oznNapUr = UgoConfig.readGlobal("general.eracun.kasa.broj");
                String oznPosPr = UgoConfig.readGlobal("general.placeid");
                String brRacuna = brOznRac + "/" + oznPosPr + "/" + oznNapUr;
                
                // A storno sent through XML gets its number only after a successful send. Rows
                // whose send failed keep br_racuna unset, and the response at the end then carries
                // a null number.
                eracun.set("br_racuna", brRacuna);
                eracun.saveIt();
                
                System.out.println("✅ E-RAČUNI STORNO XML - Uspješno poslano!");
                System.out.println("   Document ID: " + response.getDocumentId());
                System.out.println("   br_racuna: " + brRacuna);
                System.out.println("   reference: " + originalBrRacuna);

                // 5. Kopiraj stavke iz originalnog računa
                copyEracunStavkeFromOriginal(eracun, originalBrRacuna);
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                // On failure the row is committed with internal_status FAILED. The duplicate check
                // above ignores such rows, so later stornos of the same number are allowed.
                eracun.set("internal_status", "FAILED");
                eracun.saveIt();
                System.err.println("❌ E-RAČUNI STORNO XML - Greška: " + response.getMessage());
            }

            Base.commitTransaction();

            // These fields are set after commit on both branches, unlike the other send methods. A
            // failed storno or copy therefore still reports its row id.
            response.setEracunId(eracun.getId());
            response.setBrRacuna(eracun.getString("br_racuna"));

            System.out.println("E-RAČUNI STORNO XML - ERacun ID: " + eracun.getId());

            return response;

        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI STORNO XML - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI STORNO XML - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }

    /**
     * Pošalji KOPIJU računa koristeći postojeći XML
     *
     * - Kreira novi ERacun zapis s tip_poruke "Kopija" i referencom na originalni račun
     * - Nakon uspješnog slanja br_racuna ostaje isti kao kod originala
     * - Stavke kopije = stavke originala
     *
     * @param originalInvoiceXml Već generirani UBL XML originalnog računa
     * @param originalBrRacuna Broj originalnog računa
     * @param originalIssueDate Datum originalnog računa
     * @return ERacunResponse s rezultatom
     */
    public ERacunResponse sendKopija(String originalInvoiceXml,
            String originalBrRacuna,
            java.util.Date originalIssueDate) {

        System.out.println("========================================");
        System.out.println("E-RAČUNI KOPIJA - Slanje kopije računa");
        System.out.println("Original račun: " + originalBrRacuna);
        // originalInvoiceXml must not be null. This length call sits before the try, so a null
        // propagates as NullPointerException rather than an EXCEPTION response.
        System.out.println("Original XML size: " + originalInvoiceXml.length() + " chars");
        System.out.println("========================================");

        // This method has no enabled or provider check. A null provider ends in the catch, with
        // the new row rolled back and an EXCEPTION response.
        try {
            Base.openTransaction();

            // 1. Kreiraj ERacun zapis s tip_poruke "Kopija"
            ERacun eracun = new ERacun();
            eracun.set("status", "PENDING");
            eracun.set("tip_poruke", "Kopija");
            eracun.set("reference", originalBrRacuna);
            eracun.saveIt();
            
            System.out.println("E-RAČUNI KOPIJA - Kreiran ERacun zapis, ID: " + eracun.getId());

            // 2. Generiraj kopiju XML-a iz originalnog
            String copyXml = UBLXmlBuilder.generateCopyXmlFromInvoiceXml(
                originalInvoiceXml, 
                originalBrRacuna,
                originalIssueDate);
            System.out.println("E-RAČUNI KOPIJA - XML kopija generirana (" + copyXml.length() + " chars)");

            // 3. Spremi XML u bazu
            eracun.set("ubl_xml", copyXml);
            eracun.saveIt();

            // 4. Pošalji preko providera
            ERacunResponse response = provider.sendDocumentWithoutSale(copyXml);

            if (response.isSuccess()) {
                eracun.markAsSent(response.getDocumentId());
                eracun.set("internal_status", "OK");
                // The copy takes the original's number instead of a new one.
                // copyEracunStavkeFromOriginal still finds the original because it filters on
                // tip_poruke "Invoice", and this row is "Kopija".
                eracun.set("br_racuna", originalBrRacuna); // ISTI BROJ kao original!
                eracun.saveIt();
                
                System.out.println("✅ E-RAČUNI KOPIJA - Uspješno poslano!");
                System.out.println("   Document ID: " + response.getDocumentId());
                System.out.println("   br_racuna: " + originalBrRacuna + " (kopija)");
                System.out.println("   reference: " + originalBrRacuna);

                // 5. Kopiraj stavke iz originalnog računa
                copyEracunStavkeFromOriginal(eracun, originalBrRacuna);
            } else {
                eracun.markAsError(response.getMessage(), response.getErrorCode());
                eracun.set("internal_status", "FAILED");
                eracun.saveIt();
                System.err.println("❌ E-RAČUNI KOPIJA - Greška: " + response.getMessage());
            }

            Base.commitTransaction();

            response.setEracunId(eracun.getId());
            response.setBrRacuna(eracun.getString("br_racuna"));

            return response;

        } catch (Exception e) {
            try {
                Base.rollbackTransaction();
            } catch (Exception rollbackEx) {
                System.err.println("❌ E-RAČUNI KOPIJA - Rollback greška: " + rollbackEx.getMessage());
            }
            System.err.println("❌ E-RAČUNI KOPIJA - Exception: " + e.getMessage());
            e.printStackTrace();
            return ERacunResponse.error(e.getMessage(), "EXCEPTION");
        }
    }

    /**
     * Spremi stavke računa u eracun_stavke tabelu
     *
     * - Sprema product_id (ne article_id) za SaleItem stavke
     * - is_odradjeno_skladiste=0 → skladište još nije obrađeno
     * - Cijene se spremaju bez PDV-a
     *
     * @param eracun ERacun zapis
     * @param saleItems Lista SaleItem stavki
     */
    private void saveEracunStavke(ERacun eracun, List<SaleItem> saleItems) {
        if (saleItems == null || saleItems.isEmpty()) {
            System.out.println("E-RAČUNI - Nema stavki za spremanje u eracun_stavke");
            return;
        }
        
        System.out.println("E-RAČUNI - Spremam " + saleItems.size() + " stavki u eracun_stavke...");
        
        // Each item has its own try, so a bad item is logged and skipped while the rest are still
        // saved in the caller's transaction.
        for (SaleItem saleItem : saleItems) {
            try {
                // Dohvati product_id iz SaleItem
                Integer productId = saleItem.getInteger("product_id");
                // Items without product_id are skipped, so eracun_stavke may hold fewer lines than
                // the sent XML.
                if (productId == null) {
                    System.err.println("E-RAČUNI - SaleItem nema product_id, preskačem...");
                    continue;
                }
                
                // Dohvati Product podatke
                Product product = (Product) Product.findById(productId);
                if (product == null) {
                    System.err.println("E-RAČUNI - Product ne postoji za ID: " + productId);
                    continue;
                }
                
                // Izračunaj cijene BEZ PDV-a
                Integer taxGroupId = product.getInteger("tax_group_id");
                TaxGroup taxGroup = null;
                // A null or zero tax_group_id leaves taxGroup null, so VAT becomes 0 and the net
                // price equals the gross price.
                if (taxGroupId != null && taxGroupId > 0) {
                    taxGroup = (TaxGroup) TaxGroup.findById(taxGroupId);
                }
                
                // tax_1 is read as a percentage, for example 25, not as a fraction 0.25. A null
                // tax_1 makes the net calculation throw, and the item is skipped.
                BigDecimal vatPercentage = taxGroup != null ? taxGroup.getBigDecimal("tax_1") : BigDecimal.ZERO;
                BigDecimal quantity = saleItem.getBigDecimal("amount");
                
                // Iznos stavke s PDV-om preračunava se u iznos bez PDV-a, pa u jediničnu cijenu
                BigDecimal priceWithTax = saleItem.getBigDecimal("price");
                // The code treats price as the whole line total with VAT, because the result is
                // divided by quantity below. Example: price 12.50 at 25% VAT gives a divisor of 1
                // + 0.250000 = 1.250000, and 12.50 / 1.25 = 10.00. The line amount is rounded
                // HALF_UP to 2 decimals; the divisor keeps 6 decimals.
                BigDecimal priceWithoutTax = priceWithTax.divide(
                    BigDecimal.ONE.add(vatPercentage.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP)),
                    2, RoundingMode.HALF_UP);
                // The unit price is the net line amount divided by quantity, kept at 6 decimals.
                // Example: 10.00 / 4 = 2.500000, and 8.00 / 3 = 2.666667. A zero quantity throws
                // ArithmeticException and a null one throws NullPointerException. Either is caught
                // per item, so that item is only logged and skipped.
                BigDecimal unitPrice = priceWithoutTax.divide(quantity, 6, RoundingMode.HALF_UP);
                
                // Popust na razini stavke
                BigDecimal discountPercent = saleItem.getBigDecimal("discount_percent");
                if (discountPercent == null) {
                    discountPercent = BigDecimal.ZERO;
                }
                
                // Kreiraj ERacunStavka SA PRODUCT_ID i is_odradjeno_skladiste=0
                ERacunStavka stavka = new ERacunStavka();
                stavka.set("eracun_id", eracun.getId());
                stavka.set("product_id", productId);
                stavka.set("quantity", quantity);
                stavka.set("price", unitPrice);
                stavka.set("discount_percent", discountPercent);
                // vat_percentage keeps the same percent form as tax_1, and storno copies reuse it
                // unchanged.
                stavka.set("vat_percentage", vatPercentage);
                stavka.set("line_extension_amount", priceWithoutTax);
                // 0 marks the line's stock handling as not yet done.
                stavka.set("is_odradjeno_skladiste", 0);
                stavka.saveIt();
                
                System.out.println("   Stavka spremljena: product_id=" + productId + 
                                 ", qty=" + quantity + ", discount=" + discountPercent + "%, " +
                                 "amount=" + priceWithoutTax);
                
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - Greška pri spremanju stavke: " + ex.getMessage());
                // Nastavi s ostalim stavkama
            }
        }
        
        System.out.println("E-RAČUNI - Stavke uspješno spremljene u eracun_stavke");
    }
    
    /**
     * Spremi stavke iz retail računa (URetailItem) u ERacunStavka tabelu
     *
     * Razlike od saveEracunStavke(SaleItem):
     * - Sprema se article_id (Article objekt), product_id se ne postavlja
     *
     * @param eracun ERacun zapis
     * @param retailItems Lista retail stavki
     */
    private void saveEracunStavkeFromRetail(ERacun eracun, List<URetailItem> retailItems) {
        if (retailItems == null || retailItems.isEmpty()) {
            System.out.println("E-RAČUNI - Nema retail stavki za spremanje u eracun_stavke");
            return;
        }
        
        System.out.println("E-RAČUNI - Spremam " + retailItems.size() + " retail stavki u eracun_stavke...");
        
        for (URetailItem retailItem : retailItems) {
            try {
                // Dohvati Article
                Article article = retailItem.getArticle();
                if (article == null) {
                    System.err.println("E-RAČUNI - URetailItem nema article, preskačem...");
                    continue;
                }
                
                // The article is reloaded from the database so id and tax_group_id reflect stored
                // values, not the in-memory copy.
                article.refresh(); // Osvježi iz baze
                
                // Dohvati article_id
                Integer productId = article.getInteger("id");
                // This value is stored as article_id, not product_id, despite the local name.
                if (productId == null) {
                    System.err.println("E-RAČUNI - Article nema ID, preskačem...");
                    continue;
                }
                
                // Izračunaj cijene BEZ PDV-a
                Integer taxGroupId = article.getInteger("tax_group_id");
                TaxGroup taxGroup = null;
                if (taxGroupId != null && taxGroupId > 0) {
                    taxGroup = (TaxGroup) TaxGroup.findById(taxGroupId);
                }
                
                BigDecimal vatPercentage = taxGroup != null ? taxGroup.getBigDecimal("tax_1") : BigDecimal.ZERO;
                BigDecimal quantity = retailItem.getAmount();
                
                // Iznos stavke s PDV-om preračunava se u iznos bez PDV-a, pa u jediničnu cijenu
                BigDecimal priceWithTax = retailItem.getFinRItemPrice();
                // This is the same net conversion as for SaleItem, applied to getFinRItemPrice().
                // Example: 25.00 at 25% VAT gives 25.00 / 1.250000 = 20.00. A null price or a null
                // tax_1 makes this line throw, and the item is skipped by the catch below.
                BigDecimal priceWithoutTax = priceWithTax.divide(
                    BigDecimal.ONE.add(vatPercentage.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP)),
                    2, RoundingMode.HALF_UP);
                // The unit price is the net amount divided by getAmount(), at 6 decimals. Example:
                // 20.00 / 3 = 6.666667. A zero or null amount throws inside the per-item try, so
                // only this retail line is left out.
                BigDecimal unitPrice = priceWithoutTax.divide(quantity, 6, RoundingMode.HALF_UP);
                
                // Popust na razini stavke
                BigDecimal discountPercent = retailItem.getPop();
                if (discountPercent == null) {
                    discountPercent = BigDecimal.ZERO;
                }
                
                // Kreiraj ERacunStavka SA ARTICLE_ID (ne product_id!)
                ERacunStavka stavka = new ERacunStavka();
                stavka.set("eracun_id", eracun.getId());
                // Retail lines leave product_id unset; storno copies carry over whichever of the
                // two ids is filled.
                stavka.set("article_id", productId);
                stavka.set("quantity", quantity);
                stavka.set("price", unitPrice);
                stavka.set("discount_percent", discountPercent);
                stavka.set("vat_percentage", vatPercentage);
                stavka.set("line_extension_amount", priceWithoutTax);
                stavka.set("is_odradjeno_skladiste", 0);
                stavka.saveIt();
                
                System.out.println("   Retail stavka spremljena: article_id=" + productId + 
                                 ", qty=" + quantity + ", discount=" + discountPercent + "%, " +
                                 "amount=" + priceWithoutTax);
                
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - Greška pri spremanju retail stavke: " + ex.getMessage());
                // Nastavi s ostalim stavkama
            }
        }
        
        System.out.println("E-RAČUNI - Retail stavke uspješno spremljene u eracun_stavke");
    }
    
    /**
     * Kopira stavke iz originalnog e-računa u novi storno račun
     * 
     * @param stornoEracun Novi storno ERacun objekat
     * @param originalBrRacuna Broj originalnog računa koji se stornira
     */
    private void copyEracunStavkeFromOriginal(ERacun stornoEracun, String originalBrRacuna) {
        System.out.println("E-RAČUNI STORNO - Kopiram stavke iz originalnog računa: " + originalBrRacuna);
        
        // Dohvati originalni ERacun zapis
        ERacun originalEracun = ERacun.findFirst("br_racuna = ? AND tip_poruke = ?", originalBrRacuna, "Invoice");
        // Only an original stored with tip_poruke "Invoice" matches. Rows from sendERacun(Sale)
        // carry no tip_poruke and are not found. When nothing matches, the new row stays without
        // lines, but the send has already counted as successful.
        if (originalEracun == null) {
            System.err.println("E-RAČUNI STORNO - Originalni e-račun nije pronađen: " + originalBrRacuna);
            return;
        }
        
        // Dohvati sve stavke originalnog računa
        List<ERacunStavka> originalStavke = ERacunStavka.where("eracun_id = ?", originalEracun.getId());
        // With no lines on the original, the storno or copy row stays without lines; this is
        // logged, not raised.
        if (originalStavke == null || originalStavke.isEmpty()) {
            System.out.println("E-RAČUNI STORNO - Originalni e-račun nema stavki u eracun_stavke tablici");
            return;
        }
        
        System.out.println("E-RAČUNI STORNO - Pronađeno " + originalStavke.size() + " stavki za kopiranje");
        
        // Za svaku stavku kreiraj novu stornirana verziju
        for (ERacunStavka originalStavka : originalStavke) {
            try {
                ERacunStavka stornoStavka = new ERacunStavka();
                stornoStavka.set("eracun_id", stornoEracun.getId());
                stornoStavka.set("product_id", originalStavka.getInteger("product_id"));
                stornoStavka.set("article_id", originalStavka.getInteger("article_id"));
                
                // Staviti quantity i line_extension_amount kao NEgativne vrijednosti
                BigDecimal quantity = originalStavka.getBigDecimal("quantity");
                BigDecimal price = originalStavka.getBigDecimal("price");
                BigDecimal lineExtensionAmount = originalStavka.getBigDecimal("line_extension_amount");
                
                // NEgativne vrijednosti za storno
                stornoStavka.set("quantity", quantity.negate());
                // Quantity and line amount are negated while price stays positive, so quantity ×
                // price still equals the line amount. Example: 2 × 5.00 = 10.00 becomes −2 × 5.00
                // = −10.00.
                stornoStavka.set("price", price); // Cijena ostaje ista
                stornoStavka.set("vat_percentage", originalStavka.getBigDecimal("vat_percentage"));
                stornoStavka.set("line_extension_amount", lineExtensionAmount.negate());
                // Copied lines start with is_odradjeno_skladiste 0, so stock handling treats them
                // as not yet processed, like freshly saved lines.
                stornoStavka.set("is_odradjeno_skladiste", 0);
                stornoStavka.saveIt();
                
                System.out.println("   Storno stavka kopirana: product_id=" + originalStavka.getInteger("product_id") + 
                                 ", qty=" + quantity.negate() + ", amount=" + lineExtensionAmount.negate());
            } catch (Exception ex) {
                System.err.println("E-RAČUNI STORNO - Greška pri kopiranju stavke: " + ex.getMessage());
                // Nastavi s ostalim stavkama
            }
        }
        
        System.out.println("E-RAČUNI STORNO - Stavke uspješno kopirane u eracun_stavke");
    }
    
    /**
     * Spremi XML u file za pregled
     * Sprema XML u C:\temp\ i isti XML se dodaje na prvi pronađeni manji disk (USB) u temp\
     * 
     * @param ublXml UBL XML sadržaj za spremiti
     * @param brRacuna Broj računa (za identifikaciju)
     */
    private void saveXmlLog(String ublXml, String brRacuna) {
        try {
            String fileName = "eracun_xml_log.txt";
            
            // Pripremi sadržaj za dodavanje
            StringBuilder logEntry = new StringBuilder();
            logEntry.append("\n\n");
            logEntry.append("================================================================================\n");
            logEntry.append("=== E-RAČUN XML LOG ===\n");
            logEntry.append("Datum: " + new Date() + "\n");
            logEntry.append("Broj računa: " + brRacuna + "\n");
            logEntry.append("================================================================================\n\n");
            logEntry.append(ublXml);
            
            // 1. SPREMI NA C:\temp
            File tempDir = new File("C:\\temp");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            
            File tempFile = new File(tempDir, fileName);
            // The file is opened in append mode, so it keeps growing across invoices. Each entry
            // starts with its own header block. Any failure up to this point, such as C:\temp not
            // being creatable, jumps to the outer catch and skips the USB copy as well.
            try (FileWriter writer = new FileWriter(tempFile, true)) { // append mode
                writer.write(logEntry.toString());
            }
            
            System.out.println("E-RAČUNI - XML log dodan u: " + tempFile.getAbsolutePath());
            
            // 2. SPREMI NA USB (ako je priključen)
            for (char driveLetter = 'D'; driveLetter <= 'Z'; driveLetter++) {
                // Letters D to Z are probed in order; C is left out because the main copy is
                // already written to C:\temp. A letter must exist, be a directory and be writable
                // before its size is checked.
                File drive = new File(driveLetter + ":\\");
                if (drive.exists() && drive.isDirectory() && drive.canWrite()) {
                    try {
                        Path path = drive.toPath();
                        FileStore store = Files.getFileStore(path);
                        // 274877906944 bytes is 256 × 1024³. Only a drive reporting a total above
                        // zero and below that size gets the copy, and the loop stops after the
                        // first one that is written. A drive whose size cannot be read throws, is
                        // ignored, and the search moves to the next letter.
                        long totalSpace = store.getTotalSpace();
                        
                        // Disk manji od 256GB smatra se USB-om
                        if (totalSpace > 0 && totalSpace < 274877906944L) { // < 256GB
                            File usbTempDir = new File(drive, "temp");
                            if (!usbTempDir.exists()) {
                                usbTempDir.mkdirs();
                            }
                            
                            File usbFile = new File(usbTempDir, fileName);
                            try (FileWriter writer = new FileWriter(usbFile, true)) { // append mode
                                writer.write(logEntry.toString());
                            }
                            
                            System.out.println("E-RAČUNI - XML log dodan na USB: " + usbFile.getAbsolutePath());
                            // A drive throwing here is skipped silently and the next letter is
                            // tried.
                            break; // Spremi samo na prvi USB
                        }
                    } catch (Exception e) {
                        // Disk nije dostupan, nastavi traženje
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI - Greška pri spremanju XML loga: " + e.getMessage());
        }
    }
}
