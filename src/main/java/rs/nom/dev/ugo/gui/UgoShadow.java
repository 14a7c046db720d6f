/*
 * Runs a headless HTTP service that lets remote ordering devices work on the same tables, orders
 * and sales as the desktop till. The constructor sets TLS system properties, opens the database
 * through ActiveJDBC, builds a Kasa and a UgoDesktopView that never shows a window, snapshots the
 * visible products into productGroups and then blocks in initServer while serving requests. Each
 * request with a body is a JSON object holding an action, a user passkey and data.
 * RequestHandler.handle authenticates it, route selects the table and dispatches to an action
 * method, and the reply is JSON or an error message with status 400 or 401. Which device holds a
 * table is kept in the tables.opened column, and the static deviceNo and openedBefore carry one
 * request's device and the table's holder between route, getTable and the action methods.
 */
package rs.nom.dev.ugo.gui;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.NacinPripreme;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.NarDnevnikService;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;

public class UgoShadow {
	
	/**
	 * The server built by initServer; the shutdown hook reads this field to stop it.
	 */
	public HttpServer server;
	
	/**
	 * Listening port; the constructor replaces this default with its argument before initServer
	 * reads it.
	 */
	private int port=3644;
	private Kasa k;
	private UgoDesktopView u;
	/**
	 * JSON snapshot of product groups with their visible products. initProducts fills it once, and
	 * it is passed by reference to the RequestHandler, whose getInit returns it unchanged for the
	 * rest of the process.
	 */
	private JSONArray productGroups = new JSONArray();
	private Random random = new Random();
	/**
	 * Monitor that handle holds for the whole processing of a request body. Actions that share
	 * kasa's selected table, the static device fields and Sale's tip fields therefore run one at a
	 * time.
	 */
	private final Object lock = new Object();

	/**
	 * Device UUID taken from the last parsed table_id; only parseTableIdAndDevice writes it.
	 */
	public static String deviceUuidNo;
	/**
	 * Number of the requesting device as stored in tables.opened: 99 plus its row id in the device
	 * table, so id 3 gives 102, and an unknown UUID gives 98 because the lookup returns -1. It is
	 * set as a side effect of parseTableIdAndDevice.
	 */
	public static int deviceNo;
	/**
	 * Value of tables.opened for the table named in the current request, as read by route; a
	 * request without table_id leaves the previous request's value in place.
	 */
	public static int openedBefore;

	/**
	 * Builds everything and then serves. Because initServer waits for the server to terminate, the
	 * constructor does not return while the server runs. The kasa and udv arguments are not read;
	 * a new Kasa and a new view are created below.
	 */
	public UgoShadow(int port, Kasa kasa, UgoDesktopView udv){
	System.out.println("SHADOW MODE");
		

	System.setProperty("application.offline", "no");
	System.setProperty("application.silent", "yes");

	// With certificate.use_original on, the only change is that debug_mode widens https.protocols.
	// Otherwise the JVM-wide key and trust stores point at fiskal.jks and the com.sun SSL provider
	// is registered, which affects every HTTPS connection the process opens afterwards.
	if (UgoConfig.readBool("certificate.use_original")) {

		if(UgoConfig.readBool("debug_mode")) {
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
			
		}
		
	} else {
			
		System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD"); //passphrase
		System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
		System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD"); //passphrase
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");

		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		
		Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
	}

	try {

		// Opens an ActiveJDBC connection for the constructor's thread; nothing can run without the
		// database, so any failure ends the process with status 1.
		Base.open(DBConnectionPool.INSTANCE.connectionPool);
		Base.connection().setAutoCommit(true);

	} catch (Exception ex) {

		ex.printStackTrace();
		System.exit(1);

	}
	
	// Globals must be loaded before readBoolGlobal is used. When general.allorder_enabled is off,
	// the process exits with status 0 before any server is started.
	UgoConfig.loadGlobals();
	if (!UgoConfig.readBoolGlobal("general.allorder_enabled")) {
		System.exit(0);
	}

	try {

		// A failure to open the XML log only prints the two warnings below, and startup continues.
		Signer.initLog(UgoConfig.read("kasa.xml_log"));

	} catch (Exception e) {

		System.err.println(Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis! Nece biti logiranja!"));
		System.err.println(Language.get("Provjerite jeste li ukljucili USB Stick za backup ako ga koristite."));
		e.printStackTrace();

	}



	this.port = port;

	// kasa.broj must be an integer string; otherwise parseInt throws NumberFormatException, which
	// escapes the constructor.
	k = new Kasa(Integer.parseInt(UgoConfig.read("kasa.broj"))); 

	// The user with the highest user_level_id becomes the initial operator; handle replaces it
	// with the requesting user on each authenticated request.
	User user = User.findFirst("ORDER BY user_level_id DESC");
	k.setUser(user);

	// The view takes its resources from the running application, which BSAF hands out only once
	// one is launched: the shadow launches one that starts nothing and shows no window.
	Application.launch(ShadowApplication.class, new String[0]);
	// invokeAndWait on an empty task blocks until the event dispatch thread has run everything
	// queued before it, including what launch scheduled, so the launched application exists before
	// the view is built.
	try {
		SwingUtilities.invokeAndWait(() -> { });
	} catch (Exception e) {
		e.printStackTrace();
	}
	// This anonymous application is not launched here. It serves only as the view's application
	// object, and its startup throws if it is ever called.
	u = new UgoDesktopView(new SingleFrameApplication() {
			@Override
			protected void startup() {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		}, k, "NikojNikadeXTR");
      // Copies the print_client_allorder host and TCP port into the print_client keys, so later
      // reads of print_client.pos_host and pos_tcpport in this process see those values.
      UgoConfig.getConfiguration().writeNoStore("print_client.pos_host", UgoConfig.read("print_client_allorder.pos_host"));

  UgoConfig.getConfiguration().writeNoStore("print_client.pos_tcpport", UgoConfig.read("print_client_allorder.pos_tcpport"));

	try {

		// initProducts must run after the view exists, because the sort uses the view's
		// ProductComparator. If it throws, initServer is skipped and the constructor returns
		// without a server.
		initProducts();
		initServer();

	} catch (Exception e1) {

		e1.printStackTrace();

	}
  }

	/**
	 * Builds productGroups with one object per group: its id, its trimmed name and a products
	 * array holding each visible product's full column map. For example, a group with three
	 * products, one of them with is_visible false, gets a products array of two entries. Groups
	 * follow the order of allProductGroups' values, and products within a group follow the
	 * comparator chosen by the global product.sort setting.
	 */
	private void initProducts() throws JSONException {
		Kasa k = this.k;
		for (UProductGroup p : k.allProductGroups.values()) {
			JSONObject pGroup = new JSONObject();
			pGroup.put("id", p.model.getId());
			pGroup.put("naziv", p.model.getString("name").trim());

			JSONArray productsArr = new JSONArray();

			// The group's product list is cleared before getProducts is read and sorted.
			p.clearProducts();

			List<Product> products = p.getProducts();
			Collections.sort(products, this.u.new ProductComparator(UgoConfig.readGlobal("product.sort")));
			for (Product pp : products) {
				
				// Only visible products reach the remote devices; hidden ones are left out of the
				// snapshot entirely.
				if ( pp.getBoolean("is_visible") ) {
					System.out.println("Name: " + pp.getString("name") +" is_visiblle "+pp.getBoolean("is_visible"));
					productsArr.put(new JSONObject(pp.toMap()));
				}
			}

			pGroup.put("products", productsArr);
			productGroups.put(pGroup);
		}

	}


/**
 * Creates the HTTP server with one handler for every path, registers a shutdown hook and then
 * blocks on awaitTermination. The method therefore returns only when the server stops or the wait
 * is interrupted.
 */
private void initServer() {
	// Every accepted connection gets a 15 second socket read timeout and has Nagle buffering
	// turned off.
	SocketConfig socketConfig = SocketConfig.custom()
			.setSoTimeout(15000)
			.setTcpNoDelay(true)
			.build();

	server = ServerBootstrap.bootstrap()
			.setListenerPort(port)
			.setServerInfo("AllOrder/1.1")
			.setSocketConfig(socketConfig)
			.registerHandler("*", new RequestHandler(productGroups, k, u, System.out))
			.create();

	// Registered before the wait below, which lasts as long as the process.
	Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("Shutting down SHADOW Client");
				// Gives requests still in progress up to three seconds before the server is forced
				// down.
				server.shutdown(3, TimeUnit.SECONDS);
			}
	});

	try {
		System.out.println("Trying to start server");
		server.start();
		System.out.println("Server started, listening at: " + port);
		// A wait of Long.MAX_VALUE days has no practical end; the thread wakes only on shutdown or
		// interruption.
		server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		System.out.println("Awaiting termination");
	} catch (IOException | InterruptedException e) {
		e.printStackTrace();
	}

}

	/**
	 * BSAF application that is launched only so the view can obtain application resources; its
	 * startup is empty, so it shows no window.
	 */
	public static class ShadowApplication extends Application {
		@Override
		protected void startup() {
		}
	}

	 /**
	  * Starts a shadow on port 3644; the constructor does not use the null kasa and view.
	  */
	 public static void main(String[] args) {
		 new UgoShadow(3644, null, null);
  }

	/**
	 * HTTP handler that serves all remote actions. Each action method receives the request's data
	 * object and works on the shared kasa, usually after selecting the table parsed from table_id.
	 * It returns a JSON string that handle sends back as the body.
	 */
	class RequestHandler implements HttpRequestHandler {

		private JSONArray productGroups;
		private UgoDesktopView udv;
		private Kasa kasa;
		private PrintStream ps;

		public RequestHandler(JSONArray productGroups, Kasa k, UgoDesktopView ugoDV, PrintStream ps) {
			this.productGroups = productGroups;
			this.kasa = k;
			this.udv = ugoDV;
			this.ps = ps;
		}


		/**
		 * Dispatches one action. When data carries table_id, it first records the table's opened
		 * holder in openedBefore and selects the table. Holders 1 to 10 are refused outright:
		 * opened 4 throws with a message ending in 4. Values above 10, such as the 99-plus-id
		 * device numbers, pass on to the action's own checks. Unknown actions answer "{}".
		 */
		private String route(String action, JSONObject data) throws Exception {
			
			if (data.has("table_id")) {
				// parseTableIdAndDevice runs before the lookup, so deviceNo and deviceUuidNo
				// already belong to this request when the opened value is read.
				openedBefore =findOpenedByTableId(parseTableIdAndDevice(data.getString("table_id")));

				if (openedBefore>(0) && openedBefore<=10) {
					stanjeTables();
					throw new Exception(Language.get("Molim provjeru! Stol je otvoren na nekom od računala")+" "+openedBefore);
				}
				kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
			}

			// The action is logged after the table check and before dispatch, with the passkey
			// masked. A refused table is therefore logged only by handle's failure path.
			Log.allOrder(action, bezLozinke(data), kasa);
			

			switch (action) {
				case "LoginAction":
					return loginAction(data);
				
				case "getInit":
					return getInit();
					
				case "oslobdiPrethodniStolKodRazdvajanja":
					return oslobdiPrethodniStolKodRazdvajanja(data);
					
				case "getStolovi":
					return getStolovi(data);
					
				case "getTable":
					return getTable(parseTableIdAndDevice(data.getString("table_id")));
					
				case "getTablesMore":
					return getMoreTables(data);
					
				case "getPrilozi":
					return getPrilozi(data);
										
				case "getPrilog":
					return getPrilog(data);
					
				case "kolicinaPlusAction":
					return kolicinaPlusAction(data);
					
				case "KolicinaMinusAction":
					return kolicinaMinusAction(data);
					
				case "productAction":
					return productAction(data);
					
				case "brisiStavka":
					return brisiStavka(data);

				case "brisiSveStavkeNS":
					return brisiSveStavkeNS(data);

				case "setKolicina":
					return setKolicina(data);

				case "setKomentar":
					return setKomentar(data);
					
				case "setPopust":
					return setPopust(data);

				case "detaljiAction":
					return detaljiAction(data);

				// Actions that change state without returning a table view answer with an empty
				// object. NSAction and NSStornoAction instead answer with the table's reloaded
				// items.
				case "RacunAction":
					racunAction(data);
					return "{}";

				case "NNAction":
					NNAction(data);
					return "{}";

				case "NSAction":
					NSAction(data);
					return getTable(parseTableIdAndDevice(data.getString("table_id")));
					
				case "NSStornoAction":
					NSStornoAction(data);
					return getTable(parseTableIdAndDevice(data.getString("table_id")));
					
				case "prebaciStavka":
					prebaciStavka(data);
					return "{}";

				case "sendMessageToPrinterAction":
					sendMessageToPrinterAction(data);
					return "{}";

				case "getKupci":
					return getCustomersByName(data);

				case "dodajKupca":
					addNewCustomer(data);
					return "{}";
									
				case "retrieveDataFromKitchen":
					return retrieveDataFromKitchen();

				case "findDeviceIdentifikator":
					return findDeviceIdentifikator(data.getString("deviceIdentifier"));
			}

			return "{}";

		}

		// Copy of the request data with the login passkey masked, for logging
		private JSONObject bezLozinke(JSONObject data) {
			// Data without a sifra key is returned as the same instance, and null stays null.
			if (data == null || !data.has("sifra")) {
				return data;
			}
			try {
				// Masking a copy keeps sifra in the original, which loginAction reads after route
				// has logged it. The round trip through JSON text gives a separate object, and if
				// the copy cannot be built, an empty object is logged instead.
				JSONObject copy = new JSONObject(data.toString());
				copy.put("sifra", "***");
				return copy;
			} catch (JSONException ex) {
				return new JSONObject();
			}
		}

		private void sendMessageToPrinterAction(JSONObject data) throws JSONException {


			String message = data.getString("message");
			Printer printer = Printer.findById(data.getInt("printer_id"));
			Table stol = Table.findById(parseTableIdAndDevice(data.getString("table_id")));

			String text = "@@N\n";
			if (Utils.exists(UgoConfig.readGlobal("order.header"))) {
				text += UgoConfig.readGlobal("order.header") + "\n"; 
			}
			text += "----------------------------------------\n"; 
			text += "@@H1\n" + stol.getString("name") + "\n@@N\n";
			text += "Operater: \n@@H1\n" + kasa.getUser().getString("full_name") + "\n@@N\n"; 
			text += "Datum i vrijeme: " + (new SimpleDateFormat("dd.MM.yyyy HH:mm")).format(new Date()) + "\n"; 
			text += "========================================\n";
			text += "@@H1\n";
			text += (message + "\n\n");
			text += "@@N\n";
			if (Utils.exists(UgoConfig.readGlobal("order.footer"))) {
				text += (UgoConfig.readGlobal("order.footer") + "\n"); 
			}
			for (int bellTimes = 0; bellTimes < printer.getInteger("num_bell_times"); bellTimes++) {

				text += "@@O\n@@O\n"; 

			}
			text += "@@C\n"; 

			// The whole ticket goes out as one text to the printer's ip and port.
			UgoPrintClient.print(text, printer.getString("ip"), printer.getInteger("port"));

		}

		private void platiNapojnica(JSONObject data) throws JSONException {

			data.getString("napojnica");

		}

		/**
		 * Saves the details dialog for one item: slijed, preparation method, side dish and
		 * comment. A nacin_pripreme_id or prilog_id that is missing or 0 is stored as null, which
		 * clears that field. The item is refreshed after saving so the returned map shows the
		 * stored row, and kasa's observers are notified.
		 */
		private String detaljiAction(JSONObject data) throws Exception {
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
            // selected_row is the item's index in the table's order list.
            SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
            si.setInteger("slijed", data.getInt("slijed_id"));
            si.setInteger("nacin_pripreme_id", (data.optInt("nacin_pripreme_id")== 0?  null: data.getInt("nacin_pripreme_id")));
            si.setInteger("prilog_id", (data.optInt("prilog_id")== 0?  null: data.getInt("prilog_id")));
            si.setString("comment", data.getString("komentar"));
            si.saveIt();
            Base.commitTransaction();
            si.refresh();
            kasa.notifyObservers(kasa.selectedTable);
            return (new JSONObject(si.toMap())).toString();
		}

		/**
		 * Lists the side-dish products linked to a product and marks the default one. The linked
		 * ids go into one IN query, so links to 5 and 9 give id IN (5,9). With several default
		 * links, the last one read wins. With no links, the answer is {"prilozi":[]} and has no
		 * default key.
		 */
		private String getPrilozi(JSONObject data) throws Exception {
			List<ProductPrilog> productPrilozi = ProductPrilog.find("product_id=?", data.getInt("product_id"));
			JSONArray arr = new JSONArray();
			ProductPrilog prilogDefault = null;
			List<Integer> tmpListIDs = new ArrayList<>();
			List<Product> prilozi = new ArrayList<>();

			if (productPrilozi.size() > 0) {
				for (ProductPrilog pp : productPrilozi) {
					tmpListIDs.add(pp.getInteger("prilog_id"));
					if (pp.getBoolean("is_default")) {
						prilogDefault = pp;
					}
				}
				// The ids are Integers read from the database, so the joined list holds only
				// digits and commas.
				prilozi = Product.where("id IN (" + StringUtils.join(tmpListIDs, ",") + ")");
				for (Product prilog : prilozi) {
					arr.put(prilog.toMap());
				}
			}

			JSONObject jo = new JSONObject();
			jo.put("prilozi", arr);
			if (prilogDefault != null) {
				jo.put("default", prilogDefault.getInteger("prilog_id"));
			}
			return jo.toString();
		}
		
		/**
		 * Looks up one side dish among a product's linked side dishes and returns its description
		 * as plain text, not JSON. The list is built the same way as in getPrilozi and then
		 * scanned for the entry whose id equals prilog_id; if none matches, the result is null.
		 */
		private String getPrilog(JSONObject data) throws Exception {
			List<ProductPrilog> productPrilozi = ProductPrilog.find("product_id=?", data.getInt("product_id"));
			int prilog_id = data.getInt("prilog_id");
			JSONArray arr = new JSONArray();
			ProductPrilog prilogDefault = null;
			List<Integer> tmpListIDs = new ArrayList<>();
			List<Product> prilozi = new ArrayList<>();

			if (productPrilozi.size() > 0) {
				for (ProductPrilog pp : productPrilozi) {
					tmpListIDs.add(pp.getInteger("prilog_id"));
					if (pp.getBoolean("is_default")) {
						prilogDefault = pp;
					}
				}
				prilozi = Product.where("id IN (" + StringUtils.join(tmpListIDs, ",") + ")");
				for (Product prilog : prilozi) {
					arr.put(prilog.toMap());
				}
			}

			JSONObject jo = new JSONObject();
			jo.put("prilozi", arr);
			if (prilogDefault != null) {
				jo.put("default", prilogDefault.getInteger("prilog_id"));
			}

			JSONArray priloziArray = jo.getJSONArray("prilozi");
			jo.optInt("default");

	
			String description = null;
			// The first entry with a matching id ends the scan.
			for (int i = 0; i < priloziArray.length(); i++) {
				JSONObject prilogObj = priloziArray.getJSONObject(i);
				int id = prilogObj.optInt("id");
				if (id == prilog_id) {
					description = prilogObj.optString("description");
					break;
				}
			}

			return description;
		}

		/**
		 * Startup payload for a device. It combines the product snapshot built at launch with
		 * preparation methods, payment types, slijed rows, the fixed subset of settings, printers
		 * and all customers, each of these read from the database at call time.
		 */
		private String getInit() throws Exception {
			JSONObject jo = new JSONObject();
			jo.put("product_groups", productGroups);
			jo.put("nacine_pripreme", getNacinePripreme());
			jo.put("payment_types", getPaymentTypes());
			jo.put("slijedovi", getSlijedovi());
			jo.put("settings", getSettings());
			jo.put("printers", getPrinters());
			jo.put("kupci", getCustomers());
			return jo.toString();
		}

		/**
		 * Maps each listed setting name to its stored value string. A name that has no row in the
		 * settings table is left out of the result rather than sent as null.
		 */
		private JSONObject getSettings() throws Exception {
			JSONObject ret = new JSONObject();
			List<Setting> settings = Setting.find("name IN ('general.allorder_izdaje_racun', "
					+ "'general.allorder_izdaje_ns', "
					+ "'general.ns_enabled', "
					+ "'general.order_details', "
					+ "'general.euro_exchange_rate', "
					+ "'general.euro_na_ns', "
					+ "'general.allorder_default_printer_id',"
							 + " 'general.allorder_stolovi_u_boja',"
							 + "'general.discount',"
							  + "'general.allorder_normativi_u_boja',"
							   + "'napojnica.use',"
							   + "'operater.moze_davati_popust')");
			for (Setting s : settings) {
				ret.put(s.getString("name"), s.getString("value"));
			}
			return ret;
		}

		private JSONArray getPrinters() throws Exception {
			List<Printer> printeri = Printer.findAll();
			JSONArray arr = new JSONArray();
			for (Printer p : printeri) {
				arr.put(p.toMap());
			}
			return arr;
		}

		private JSONArray getSlijedovi() throws Exception {
			List<Slijed> slijedovi = Slijed.findAll();
			JSONArray arr = new JSONArray();
			for (Slijed s : slijedovi) {
				arr.put(s.toMap());
			}
			return arr;
		}

		private JSONArray getNacinePripreme() throws Exception {
			List<NacinPripreme> nacinePripreme = NacinPripreme.findAll();
			JSONArray arr = new JSONArray();
			for (NacinPripreme np : nacinePripreme) {
				arr.put(np.toMap());
			}
			return arr;
		}

		/**
		 * Every customer row, with no filter.
		 */
		private JSONArray getCustomers() throws Exception {
			List<Customer> customers = Customer.findAll();
			JSONArray arr = new JSONArray();
			for (Customer np : customers) {
				arr.put(np.toMap());
			}
			return arr;
		}

		/**
		 * Prefix search on name or oib, sorted by name: customer_name "Ma" becomes the pattern Ma%
		 * for both columns. LIKE wildcards typed by the user pass through, so "%" alone matches
		 * every customer. The result is wrapped under kupciPretrazeni.
		 */
		private String getCustomersByName(JSONObject data) throws Exception {

			String customerName = data.getString("customer_name");
			String criteria = "name like ? OR oib LIKE ? order by name";
			List<Customer> customers = Customer.find(criteria, customerName + "%", customerName + "%");
			JSONArray arr = new JSONArray();
			for (Customer np : customers) {
				arr.put(np.toMap());
			}
			JSONObject jo = new JSONObject();
			jo.put("kupciPretrazeni", arr);
			return jo.toString();

		}

		/**
		 * Inserts a customer from the request. Every field is read with getString or getDouble, so
		 * each listed key must be present, or a JSONException is thrown before saveIt runs. The
		 * creation time is the current moment, and loyality_active starts at 0.
		 */
		private void addNewCustomer(JSONObject data) throws Exception {
			Base.openTransaction();
			Customer customer;
			customer = new Customer();

			customer.setTimestamp("created", new Date());
			customer.setString("created_by", (data.getString("ime_konobora") != null ? data.getString("ime_konobora") : ""));
			customer.setString("name", (data.getString("name") != null ? data.getString("name") : ""));
			customer.setString("address", (data.getString("address") != null ? data.getString("address") : ""));
			customer.setString("city", (data.getString("city") != null ? data.getString("city") : ""));
			customer.setString("zip", (data.getString("zip") != null ? data.getString("zip") : ""));
			customer.setString("phone", (data.getString("phone") != null ? data.getString("phone") : ""));
			customer.setString("oib", (data.getString("oib") != null ? data.getString("oib") : ""));
			customer.setString("contact_person", (data.getString("contact_person") != null ? data.getString("contact_person") : ""));
			customer.setString("bank_account", (data.getString("bank_account") != null ? data.getString("bank_account") : ""));
			customer.setString("email", (data.getString("email") != null ? data.getString("email") : ""));
			customer.setString("note", (data.getString("note") != null ? data.getString("note") : ""));
			customer.setString("loyality_code", (data.getString("loyality_code") != null ? data.getString("loyality_code") : null));
			Double loyality_discount_percent = 0.00;
			customer.setDouble("loyality_discount_percent", new BigDecimal(data.getDouble("loyality_discount_percent")));
			customer.setInteger("loyality_active", 0);
			customer.saveIt();
			Base.commitTransaction();
		}

		private String updatePripermaTable(JSONObject data) throws Exception {
			int brojStola = parseTableIdAndDevice(data.getString("table_id"));
			int slijed = data.getInt("slijed");
			System.out.println("Broja stpola prebacen kroz API: " + brojStola);
            System.out.println("Usli smo UPDATE Priprema table ");
            kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));	
				if(kasa.selectedTable!=null){
					String tableName = kasa.selectedTable.model.getString("name");
					String priprema = kasa.selectedTable.model.getString("priprema");
					Integer integer = new Integer(priprema);
					int pripremaInt = integer.intValue();
					if(pripremaInt==0){
						kasa.selectedTable.model.set("priprema",slijed);
						kasa.selectedTable.model.saveIt();
						Base.commitTransaction();
					}else{
						// append the slijed digits to the existing priprema value
						String slijedString = String.valueOf(slijed);
						String pripremaInfo = priprema+slijedString;
						Integer integerPriprema = new Integer(pripremaInfo);
						int pripremaInfoInt = integerPriprema.intValue();
						kasa.selectedTable.model.set("priprema",pripremaInfoInt);
						kasa.selectedTable.model.saveIt();
						Base.commitTransaction();
					}

					kasa.selectedTable.reloadOrder();
					((UTable) udv.jTableOrders.getModel()).fireTableDataChanged();
                    kasa.notifyObservers(kasa.selectedTable);

				}
                return kasa.selectedTable.model.getString("priprema");
		}


		private String isPripermaTable(JSONObject data) throws Exception {
			
			int kasaSelect = data.getInt("table_id");

			String priprema = "";
            kasa.selectTable(data.getInt("table_id"));

			
				if(kasa.selectedTable!=null){
					priprema = kasa.selectedTable.model.getString("priprema");
				} 
				
                return priprema;
		}




		/**
		 * Only rows where amount_sent and amount are both exactly 1 qualify, so an item ordered
		 * twice or only partly sent is not listed. The LEFT JOINs keep items whose preparation
		 * method, side dish, product, order or table is missing; the matching name columns are
		 * then null. Rows come oldest first by si.date.
		 */
		public String retrieveDataFromKitchen() throws Exception {
			// Sale items sent to the kitchen that are not yet on a sale
			String query = "SELECT " +
                 "    si.id AS sale_item_id, " +
                 "    si.amount, " +
                 "    si.base_price, " +
                 "    si.discount_percent, " +
                 "    si.price, " +
                 "    si.comment, " +
                 "    si.amount_sent, " +
                 "    si.tax_1, " +
                 "    si.tax_2, " +
                 "    si.delivery, " +
                 "    si.date, " +
                 "    si.is_NS, " +
                 "    si.is_loyality, " +
                 "    si.osoba_id, " +
                 "    si.slijed, " +
                 "    np.name AS nacin_pripreme, " +
                 "    pr.name AS prilog, " +
                 "    p.name AS product_name, " +
                 "    t.name AS table_name, " +
                 "    t.priprema " +
                 "FROM " +
                 "    sale_items si " +
                 "LEFT JOIN " +
                 "    nacine_pripreme np ON si.nacin_pripreme_id = np.id " +
                 "LEFT JOIN " +
                 "    products pr ON si.prilog_id = pr.id " +
                 "LEFT JOIN " +
                 "    products p ON si.product_id = p.id " +
                 "LEFT JOIN " +
                 "    orders o ON si.order_id = o.id " +
                 "LEFT JOIN " +
                 "    tables t ON o.table_id = t.id " +
                 "WHERE " +
                 "    si.amount_sent = 1 " +
				 "    AND si.amount = 1 " +
				 "    AND si.sale_id IS NULL " +
                 "ORDER BY " +
                 "    si.date ASC";

			// Base.findAll returns one map per row keyed by the column aliases, which is why
			// sale_item_id, product_name and the other aliases are read back below.
			List<Map> saleItems = Base.findAll(query);
		
			// Convert the SaleItems list to a JSONArray
			JSONArray jsonArray = new JSONArray();
			for (Map saleItem : saleItems) {
				// org.json removes a key whose value is null, so a column that is null in a row is
				// absent from that item's object rather than present as null.
				JSONObject itemJson = new JSONObject();
				itemJson.put("sale_item_id", saleItem.get("sale_item_id"));
				itemJson.put("amount", saleItem.get("amount"));
				itemJson.put("base_price", saleItem.get("base_price"));
				itemJson.put("discount_percent", saleItem.get("discount_percent"));
				itemJson.put("price", saleItem.get("price"));
				itemJson.put("comment", saleItem.get("comment"));
				itemJson.put("amount_sent", saleItem.get("amount_sent"));
				itemJson.put("tax_1", saleItem.get("tax_1"));
				itemJson.put("tax_2", saleItem.get("tax_2"));
				itemJson.put("delivery", saleItem.get("delivery"));
				itemJson.put("date", saleItem.get("date"));
				itemJson.put("is_NS", saleItem.get("is_NS"));
				itemJson.put("is_loyality", saleItem.get("is_loyality"));
				itemJson.put("osoba_id", saleItem.get("osoba_id"));
				itemJson.put("slijed", saleItem.get("slijed"));
				itemJson.put("nacin_pripreme", saleItem.get("nacin_pripreme"));
				itemJson.put("prilog", saleItem.get("prilog"));
				itemJson.put("product_name", saleItem.get("product_name"));
				itemJson.put("table_name", saleItem.get("table_name"));
				itemJson.put("priprema", saleItem.get("priprema"));


				jsonArray.put(itemJson);
			}
		
			// Create a JSONObject with the key "kitchen_items" and the JSONArray as its value
			JSONObject result = new JSONObject();
			result.put("kitchen_items", jsonArray);
		
			// Return the JSON string representation of the result object
			return result.toString();
		}
		

		/**
		 * Enabled payment types whose type shares at least one bit with the mask 3. Type 2 gives
		 * 2&3 = 2 and is listed; type 4 gives 0 and is not. The icon column is removed from each
		 * map before it is serialized.
		 */
		private JSONArray getPaymentTypes() throws Exception {
			
			int paymentTypeMask = 3;

 			List<PaymentType> pts = PaymentType.find("enabled=1 and (type&"+paymentTypeMask+")");
			JSONArray arr = new JSONArray();
			for (PaymentType pt : pts) {
				Map tmp = pt.toMap();
				tmp.remove("icon");
				arr.put(new JSONObject(tmp));
			}

			return arr;
		}

		/**
		 * Marks the table's order as NS, sends the order map to the printers and, with
		 * general.order_control on, records a ControlNs row holding the table's total price as a
		 * positive amount. When general.ns_enabled is off, the action is refused with an
		 * exception.
		 */
		private void NSAction(JSONObject data) throws Exception {

			if (!UgoConfig.readBoolGlobal("general.ns_enabled")) {
				throw new Exception("Pogresna akcija");
			}

			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
			// The flag is saved and the order reloaded before the order map is built.
			kasa.selectedTable.order.setBoolean("is_NS", true);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh(); 

            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(true, 0, false);
            UgoDesktopView.sendPrintersHelpFunc(kasa.getUser().getString("full_name"), kasa.selectedTable.model.getString("name"), mapa, false);
            if (UgoConfig.readBoolGlobal("general.order_control")) {
                Base.openTransaction();
                ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price", kasa.selectedTable.getPrice());

                ctrlNS.saveIt();
                Base.commitTransaction();

            }

		}

		/**
		 * Reverses NS on the table. When the reloaded order is NS and general.order_control is on,
		 * it writes a ControlNs row with the negated total and one ControlNsDetails row per item
		 * with negated amount and price, while base price and discount stay positive. For example,
		 * an item of amount 2 at price 10 is recorded as amount -2 and price -10. The NS flag is
		 * cleared whenever the ns_enabled check passes.
		 */
		private void NSStornoAction(JSONObject data) throws Exception {
			if (!UgoConfig.readBoolGlobal("general.ns_enabled")) {
				throw new Exception("Pogresna akcija");
			}

			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
            // The order is reloaded so the is_NS test below sees the stored flag.
            kasa.selectedTable.reloadOrder();

			if (kasa.selectedTable.order.getBoolean("is_NS")) {

                if (UgoConfig.readBoolGlobal("general.order_control")) {

                    Base.openTransaction();
                    ControlNs ctrlNS = new ControlNs();
                    ctrlNS.setTimestamp("created", new Date());
                    ctrlNS.set("user_id", kasa.getUser().getId());
                    ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                    ctrlNS.set("price", kasa.selectedTable.getPrice().negate());
                    ctrlNS.saveIt();
                    Base.commitTransaction();

                    Base.openTransaction();
                    for (SaleItem si : kasa.selectedTable.order.orders) {

                        ControlNsDetails cnsd = new ControlNsDetails();
                        cnsd.setTimestamp("created", new Date());
                        cnsd.set("user_id", kasa.getUser().getId());
                        cnsd.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                        cnsd.setBigDecimal("amount", si.getBigDecimal("amount").negate());
                        cnsd.setBigDecimal("base_price", si.getBigDecimal("base_price"));
                        cnsd.setBigDecimal("price", si.getBigDecimal("price").negate());
                        cnsd.setBigDecimal("discount_percent", si.getBigDecimal("discount_percent"));
                        cnsd.setInteger("product_id", si.getInteger("product_id"));
                        cnsd.saveIt();
                        si.setInteger("is_NS", "0");
                    }
                    Base.commitTransaction();

                }
            }
            kasa.selectedTable.order.setBoolean("is_NS", false);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
		}

		/**
		 * Authenticates by passkey and assigns a device identity. A deviceIdentifier already in
		 * the device table is kept along with its id; any value not found there leads to a new
		 * random UUID being inserted and returned. The answer is the user's columns plus
		 * deviceIdentifier, oznakaUredjaja and adminGzada, or "{}" for an unknown passkey. The
		 * sales check below can replace either answer.
		 */
		private String loginAction(JSONObject data) throws Exception {
			
			String res = "{}";
			String provjeraUredjaj = data.getString("deviceIdentifier");
			System.out.println("Provjera jesmo li vec logirani: "+provjeraUredjaj);
			User user = (User) User.findFirst("passkey=?", data.getString("sifra"));

			if (user != null) {
				// A new UUID is generated on every login, but it is used only when the supplied
				// identifier is unknown.
				String deviceIdentifier = UUID.randomUUID().toString();
				int oznakaUredjaja;
				if(findIDByUUID(provjeraUredjaj)==-1){
					insertUuid(deviceIdentifier);
					oznakaUredjaja=findIDByUUID(deviceIdentifier);
				}else{
					oznakaUredjaja=findIDByUUID(provjeraUredjaj);
					deviceIdentifier = provjeraUredjaj;
				}
				res = new JSONObject(user.toMap()).toString();
				JSONObject userJson = new JSONObject(user.toMap());
				userJson.put("deviceIdentifier", deviceIdentifier);
				userJson.put("oznakaUredjaja", oznakaUredjaja);
				userJson.put("adminGzada", user.isAdminOrGazda());
				res = userJson.toString();
			}
			Base.openTransaction();
			

			// POPUNJENA when the sales table holds rows from a year other than the current one
			String checkSql = 
			   "SELECT CASE WHEN EXISTS (SELECT 1 FROM sales) THEN " +
				"    CASE " +
				"        WHEN NOT EXISTS (SELECT 1 FROM sales WHERE YEAR(date) <> YEAR(CURDATE())) THEN 'PRAZNA' " +
				"        ELSE 'POPUNJENA' " +
				"    END ELSE 'PRAZNA' END AS status;";
			String tablicaSales = Base.firstCell(checkSql).toString();

			System.out.println("Status tablice Sales:: " + tablicaSales);
			Base.commitTransaction();
			// The sales check runs whether or not the passkey matched, and POPUNJENA replaces the
			// whole answer, so no user data is returned while sales from another year remain.
			if(tablicaSales.contentEquals("POPUNJENA")){
				res="{\"status\":\"POPUNJENA\"}";
			}
			System.out.println("RES: " +res);
			return res;
		}

		/**
		 * Closes the table with a sale. The table is released, first sent to the kitchen when
		 * general.nn_prije_gotovina is on, and then sold through the view's prodaj using the
		 * printer of the table's group. payment_type chooses the payment id: CASH, VIRMAN and
		 * OTHER use fixed ids, CARD uses payment_type_id from the request, and any other value
		 * throws.
		 */
		private void racunAction(JSONObject data) throws Exception {
			
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
			
			updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);

            if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                NNAction(data);
            }

            TableGroup tg = TableGroup.findById(kasa.selectedTable.model.getInteger("table_group_id"));

            Printer printer = Printer.findById(tg.getInteger("printer_id"));

			// isNull is true both for a missing key and for an explicit JSON null, so customer_id,
			// note and napojnica are all optional.
			Long customerId = (data.isNull("customer_id"))? null : data.getLong("customer_id");
			String note = (data.isNull("note"))? null : data.getString("note");
			BigDecimal napojnica;
			// napojnica arrives as a decimal string such as "2.50"; a non-numeric string throws
			// NumberFormatException and the request answers 400.
			napojnica = (data.isNull("napojnica"))? null : new BigDecimal(data.getString("napojnica"));
			switch (data.getString("payment_type")) {
				case "CASH":
				// The tip is placed in Sale's static fields just before prodaj and reset right
				// after it returns.
				postaviNapojnicuIzAllOrdere(napojnica);
					udv.prodaj(PaymentType.ID_CASH, customerId, null, note, true, printer);
					updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);
					vratiPostavkeNapojnicuIzAllOrdere();
					break;
				case "VIRMAN":
				postaviNapojnicuIzAllOrdere(napojnica);
					udv.prodaj(4L, customerId, null, note, true, printer);
					updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);
					vratiPostavkeNapojnicuIzAllOrdere();
					break;
				case "OTHER":
				postaviNapojnicuIzAllOrdere(napojnica);
					udv.prodaj(8L, customerId, null, note, true, printer);
					updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);
					vratiPostavkeNapojnicuIzAllOrdere();
					break;
				case "CARD":
				postaviNapojnicuIzAllOrdere(napojnica);
					udv.prodaj(data.getLong("payment_type_id"), customerId, null, note, true, printer);
					updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);
					vratiPostavkeNapojnicuIzAllOrdere();
					break;
				default:
					throw new Exception("Nacin placanja nije validan!");
			}
		}
		
		/**
		 * Applies a discount when the table exists and general.discount is on. popust_na_sve 1
		 * sets the discount column, index 7, on every row whose product's no_discount is not 1.
		 * popust_na_sve 0 changes only selected_row, and any other value changes nothing. The
		 * table state is returned in every case, including when discounts are off.
		 */
		private String setPopust(JSONObject data) throws Exception {
			
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
            if(kasa.selectedTable!=null && UgoConfig.readBoolGlobal("general.discount")){
            	SaleItem saleIt;
            	
            	if(data.getInt("popust_na_sve")==1){
            		// discount on every item except products marked no_discount
            		for(int j=0; j<kasa.selectedTable.getRowCount(); j++){
            			Product p = Product.findById(kasa.selectedTable.getSaleItem(j).getInteger("product_id"));
                                if (p.getInteger("no_discount")!=1){
                                    kasa.selectedTable.setValueAt(new BigDecimal(data.getDouble("discount")), j, 7);
                                    }
            		}
            	} 
            	if(data.getInt("popust_na_sve")==0){
	            	 saleIt = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
                     saleIt.updateDisc(new BigDecimal(data.getDouble("discount")));
            	}

            	// Reloads the order and refreshes the view's orders table model, so the view's
            	// model matches the stored items.
            	kasa.selectedTable.reloadOrder();
	            ((UTable) udv.jTableOrders.getModel()).fireTableDataChanged();
	            kasa.notifyObservers(kasa.selectedTable);
            }
            
            return getTable(parseTableIdAndDevice(data.getString("table_id")));
		}



		/**
		 * Replaces the selected item's comment with the trimmed text and returns the table's
		 * items.
		 */
		private String setKomentar(JSONObject data) throws Exception {
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
            SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
            si.setString("comment", data.getString("komentar").trim());
            si.saveIt();
            kasa.notifyObservers(kasa.selectedTable);
            return getTable(parseTableIdAndDevice(data.getString("table_id")));
		}

		/**
		 * Releases the table and sends the order map built by makeOrderMap to the printers. The
		 * requesting device number is handed to NarDnevnikService for the duration and cleared in
		 * the finally block, even when printing throws. After the first pass the order is
		 * reloaded; if any item still has amount_sent below amount, such as amount 3 with 2 sent,
		 * exactly one more pass is made.
		 */
		private void NNAction(JSONObject data) throws Exception {
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
		

			updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);

        	// deviceNo was set when table_id was parsed, both in route and just above.
        	NarDnevnikService.postaviUredjaj(deviceNo);
        	

        	try {

	            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, true);
	 
	            // A null map skips printing, but the reload and the retry check still run.
	            if (mapa != null) {
	            	
	                UgoDesktopView.sendPrintersHelpFunc(this.kasa.getUser().getString("full_name"), this.kasa.selectedTable.model.getString("name"), mapa, true, true);
	            }

	            kasa.selectedTable.reloadOrder();

	            boolean hasUnsent = false;
	            for (SaleItem si : kasa.selectedTable.order.orders) {
	                if (si.getBigDecimal("amount_sent").compareTo(si.getBigDecimal("amount")) < 0) {
	                    hasUnsent = true;
	                    break;
	                }
	            }
	            if (hasUnsent) {
	                System.out.println("[ALLORDER-NN-RETRY] Ostale neposlane stavke nakon prvog NN - jedan dodatni prolaz. table_id=" + data.optString("table_id"));
	                HashMap<Integer, List<String[]>> mapaRetry = kasa.selectedTable.makeOrderMap(false, null, true);
	                if (mapaRetry != null) {
	                    UgoDesktopView.sendPrintersHelpFunc(this.kasa.getUser().getString("full_name"), this.kasa.selectedTable.model.getString("name"), mapaRetry, true, true);
	                }
	            }
			} finally {
				NarDnevnikService.ocistiUredjaj();
			}
		}

		/**
		 * Sets an item's quantity. Unless security.konobar_brise_naruceno_u_kuhinji is on or the
		 * user is admin or gazda, a quantity below the amount already sent is refused: with 2
		 * sent, 1 throws and 3 is accepted. A zero or negative quantity leaves the item unchanged
		 * but still returns the table.
		 */
		private String setKolicina(JSONObject data) throws Exception {


			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
            BigDecimal kolicina = BigDecimal.valueOf(data.getDouble("kolicina"));
            
            if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row")); // provjera je li naruceno u kuhinji nesto
                if (si.getBigDecimal("amount_sent").compareTo(kolicina) > 0) {
                    throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
                }
            }

		if(BigDecimal.ZERO.compareTo(kolicina)<0){ //ako je kolicna nula ni storno ni makanje
                kasa.selectedTable.setQty(data.getInt("selected_row"), kolicina);
            }
            kasa.notifyObservers(kasa.selectedTable);
            return getTable(parseTableIdAndDevice(data.getString("table_id")));
		}

		/**
		 * Adds one unit of product_id to the table and refuses NS tables. A default side dish link
		 * is then applied to the new item. If slijed_id is present, the request's slijed,
		 * preparation method, side dish and optional komentar overwrite the details, and a
		 * prilog_id that is 0 or missing clears even the default. The table state comes back with
		 * the new item's index under data.
		 */
		private String productAction(JSONObject data) throws Exception {
			Integer cmd = data.getInt("product_id");
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));

			SaleItem saleItem = null;

			if (kasa.selectedTable != null) {
				if (kasa.selectedTable.order.getBoolean("is_NS")) {
					throw new Exception(Language.get("Stol je NS!"));
				}
				saleItem = kasa.selectedTable.placeOrder(cmd, new BigDecimal(1), true);
				kasa.notifyObservers(kasa.selectedTable);
				Product p = Product.findById(cmd);
				List<ProductPrilog> prilozi = ProductPrilog.find("product_id=?", cmd);
				for (ProductPrilog pp : prilozi) {
					if (pp.getBoolean("is_default")) {
						saleItem.setInteger("prilog_id", pp.getInteger("prilog_id"));
						saleItem.saveIt();
						Base.commitTransaction();
						kasa.selectedTable.fireTableDataChanged();
						kasa.notifyObservers(kasa.selectedTable);
						break;
					}
				}

				if (data.has("slijed_id")) {
					saleItem.setInteger("slijed", data.getInt("slijed_id"));
					saleItem.setInteger("nacin_pripreme_id", (data.optInt("nacin_pripreme_id")== 0?  null: data.getInt("nacin_pripreme_id")));
					saleItem.setInteger("prilog_id", (data.optInt("prilog_id")== 0?  null: data.getInt("prilog_id")));
					if (data.optString("komentar", null)!=null) {
						saleItem.setString("comment", data.getString("komentar"));
					}
					saleItem.saveIt();
				}

				// getSaleItemIndex gives the new item's position, which matches the selected_row
				// the other actions take.
				return getTable(parseTableIdAndDevice(data.getString("table_id")), kasa.selectedTable.getSaleItemIndex(saleItem));
			} else {
				throw new Exception(Language.get("Izaberite Stol!"));
			}
		}

		/**
		 * Adds one unit to selected_row, refuses NS tables, and returns only that item's columns.
		 */
		private String kolicinaPlusAction(JSONObject data) throws Exception {
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));

			if (kasa.selectedTable.order.getBoolean("is_NS")) {
				throw new Exception(Language.get("Stol je NS!"));
			}

			kasa.selectedTable.addQty(data.getInt("selected_row"), BigDecimal.ONE);
			kasa.notifyObservers(kasa.selectedTable);
			SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
			return (new JSONObject(si.toMap())).toString();
		}

		/**
		 * Removes one unit from selected_row. A user who is not admin or gazda gets the item back
		 * unchanged, with no error, when security.barman_can_decrease_amount is off. With kitchen
		 * deletions restricted, an item already sent may not drop below its sent amount: amount 3
		 * with 2 sent may go to 2, but amount 2 with 2 sent throws.
		 */
		private String kolicinaMinusAction(JSONObject data) throws Exception {
			kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));

			if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount") && !kasa.getUser().isAdminOrGazda()) {
					SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
					return (new JSONObject(si.toMap())).toString();
			}

			int selectedRow = data.getInt("selected_row");

			if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
				SaleItem si = kasa.selectedTable.getSaleItem(selectedRow); // provjera je li naruceno u kuhinji nesto
				// amount plus -1 is the quantity after this step, and it is compared with
				// amount_sent.
				if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0 && si.getBigDecimal("amount_sent").compareTo(si.getBigDecimal("amount").add(new BigDecimal(-1))) > 0) {
					throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
				}
			}

			String ret = "{}";

			// When addQty returns false, the answer is an empty object instead of the item.
			if (kasa.selectedTable.addQty(selectedRow, new BigDecimal(-1))) {
				SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
				ret = (new JSONObject(si.toMap())).toString();
			}
			kasa.notifyObservers(kasa.selectedTable);
			return ret;
		}

		/**
		 * Deletes selected_row from the table. The sent-item restriction applies only when kitchen
		 * deletions are restricted, the user is not admin or gazda, and the order is not an NS
		 * order deletable under security.barman_can_delete_ns; in that case any item with
		 * amount_sent above 0 is refused. The condition reads kasa.selectedTable, which route has
		 * already selected from table_id.
		 */
		private String brisiStavka(JSONObject data) throws Exception {
			if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") 
				&& !(kasa.selectedTable.order.getBoolean("is_ns") 
					&& UgoConfig.readBoolGlobal("security.barman_can_delete_ns")) 
				&& !kasa.getUser().isAdminOrGazda()) {
				kasa.selectTable(parseTableIdAndDevice(data.getString("table_id")));
				SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
				if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0) {
					throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
				}
			}

			kasa.selectedTable.removeOrder(data.getInt("selected_row"));
			kasa.notifyObservers(kasa.selectedTable);
			return getTable(parseTableIdAndDevice(data.getString("table_id")));
		}

		/**
		 * Java evaluates && before ||, so admin and gazda users may clear any table. Other users
		 * may clear only an NS order, and only when security.barman_can_delete_ns is on. Every
		 * item is removed, the table is released and its empty state returned; otherwise the
		 * action throws.
		 */
		private String brisiSveStavkeNS(JSONObject data) throws Exception {
			if (kasa.selectedTable.order.getBoolean("is_ns") && UgoConfig.readBoolGlobal("security.barman_can_delete_ns") || kasa.getUser().isAdminOrGazda()) {
				for (SaleItem si : kasa.selectedTable.order.orders) {
					kasa.selectedTable.removeOrder(si);
				}
				updateOpenedInTables(parseTableIdAndDevice(data.getString("table_id")), 0);
				return getTable(parseTableIdAndDevice(data.getString("table_id")));
			}
			throw new Exception("Pogresna akcija");

		}

		/**
		 * A kolicina of "one", in any letter case, moves a single unit; any other value moves the
		 * whole item.
		 */
		private void prebaciStavka(JSONObject data) throws Exception {
			if ("one".equalsIgnoreCase(data.getString("kolicina"))) {
				prebaciOne(data);
			} else {
				prebaciSvi(data);
			}
		}

		/**
		 * Moves part of an item between tables given as plain ids from kasa.allTables. An amount
		 * above 0 and up to 1 moves entirely, so 0.5 moves 0.5; other amounts move one unit, so 3
		 * leaves 2 behind. With general.restoranski_mod on, placeOrder returns a new target item;
		 * otherwise the target item is found with getSaleItemPartial after placing. Comment,
		 * slijed, preparation method and side dish are copied to the target.
		 */
		private void prebaciOne(JSONObject data) throws Exception {
			UTable fromTable = kasa.allTables.get(data.getInt("from_table"));
			UTable toTable = kasa.allTables.get(data.getInt("to_table"));
			SaleItem sendRightSI = fromTable.getSaleItem(data.getInt("stavka_index"));
			// Refreshed so that amount and amount_sent are the stored values.
			sendRightSI.refresh();
			BigDecimal amountAll = sendRightSI.getBigDecimal("amount");
			BigDecimal amount_sent_left = sendRightSI.getBigDecimal("amount_sent");

			SaleItem rightSI = null;

			// The first branch covers the range (0, 1]; amounts of 0 or less fall to the one-unit
			// branch.
			if ((amountAll.compareTo(BigDecimal.ZERO) > 0 && amountAll.compareTo(BigDecimal.ONE) < 0) || amountAll.compareTo(BigDecimal.ONE) == 0) {

				if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
					rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll, true);
				} else {
					toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll);
					rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
				}
				fromTable.addQty(data.getInt("stavka_index"), amountAll.negate(), false);

				// The sent amount moves with the item, so the target counts the whole moved
				// quantity as already sent.
				if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) { //if item is sent to kitchen
					toTable.setQtyAmountSent(rightSI, amountAll, true);

				}

			} else {

				if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
					rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), BigDecimal.ONE, true);
				} else {
					toTable.placeOrder(sendRightSI.getInteger("product_id"), BigDecimal.ONE);
					rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
				}
				fromTable.addQty(data.getInt("stavka_index"), BigDecimal.ONE.negate(), false);
				// For a sent item, the source's sent count drops by one and the target gets one
				// sent unit: amount 3 with 3 sent leaves 2 sent behind and 1 sent at the target.
				if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) { //if item is sent to kitchen
					fromTable.setQtyAmountSent(sendRightSI, amount_sent_left.subtract(BigDecimal.ONE), false);
					toTable.setQtyAmountSent(rightSI, BigDecimal.ONE, true);
				}

			}

			rightSI.set("comment", sendRightSI.getString("comment"));
			rightSI.setInteger("slijed", sendRightSI.getInteger("slijed"));
			rightSI.setInteger("nacin_pripreme_id", (sendRightSI.getInteger("nacin_pripreme_id") == null ? null : sendRightSI.getInteger("nacin_pripreme_id")));
			rightSI.setInteger("prilog_id", (sendRightSI.getInteger("prilog_id") == null ? null : sendRightSI.getInteger("prilog_id")));
			rightSI.saveIt();
			fromTable.fireTableDataChanged();
			toTable.fireTableDataChanged();
			Base.commitTransaction();

		}

		/**
		 * Moves the whole item at stavka_index to the other table. The source quantity drops by
		 * the full amount, and the target's sent amount is set to the source's amount_sent.
		 * Details are copied as in prebaciOne.
		 */
		private void prebaciSvi(JSONObject data) throws Exception {
			UTable fromTable = kasa.allTables.get(data.getInt("from_table"));
			UTable toTable = kasa.allTables.get(data.getInt("to_table"));
			SaleItem sendRightSI = fromTable.getSaleItem(data.getInt("stavka_index"));
			BigDecimal amount_sent_left = sendRightSI.getBigDecimal("amount_sent");
			BigDecimal amountAll = sendRightSI.getBigDecimal("amount");
			SaleItem rightSI = null;

			if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
				rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll, true);
			} else {
				toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll);
				rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
			}
			fromTable.addQty(data.getInt("stavka_index"), amountAll.negate(), false);

			if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) { //if item is sent to kitchen
				toTable.setQtyAmountSent(rightSI, amount_sent_left, true);
			}

			rightSI.set("comment", sendRightSI.getString("comment"));
			rightSI.setInteger("slijed", sendRightSI.getInteger("slijed"));
			rightSI.setInteger("nacin_pripreme_id", (sendRightSI.getInteger("nacin_pripreme_id") == null ? null : sendRightSI.getInteger("nacin_pripreme_id")));
			rightSI.setInteger("prilog_id", (sendRightSI.getInteger("prilog_id") == null ? null : sendRightSI.getInteger("prilog_id")));
			rightSI.saveIt();
			fromTable.fireTableDataChanged();
			toTable.fireTableDataChanged();
			Base.commitTransaction();

		}
		
		/**
		 * Returns the state of several tables at once. table_ids holds plain table ids rather than
		 * the number;uuid form of table_id, so deviceNo is not parsed again here. Each getTable
		 * result gets broj_stola set to its id, and any table that fails getTable's checks fails
		 * the whole request.
		 */
		private String getMoreTables(JSONObject data) throws Exception {
    	// Iterate through JSONArray and convert each element to an integer
		JSONArray resultArray = data.getJSONArray("table_ids");
		List<Integer> tableIds = new ArrayList<>();
    		for (int i = 0; i < resultArray.length(); i++) {
        		int tableId = resultArray.getInt(i);
        		tableIds.add(tableId);
        	}
    		// Convert List<Integer> to int[]
    		int[] tableIdArray = new int[tableIds.size()];
    		for (int i = 0; i < tableIds.size(); i++) {
       		 tableIdArray[i] = tableIds.get(i);
    		}
		
		JSONArray tablesArray = new JSONArray();
		for (int tab : tableIdArray) {
			String tableResult = getTable(tab);
			JSONObject tableObject = new JSONObject(tableResult);
			tableObject.put("broj_stola", tab); // Add the broj_stola field
			tablesArray.put(tableObject); // Add the modified table object to the result array
		}

		JSONObject finalResult = new JSONObject();
		finalResult.put("tables", tablesArray); // Add the result array to the final result object
		return finalResult.toString();
	}


		/**
		 * Table state without extra data.
		 */
		private String getTable(int tab) throws Exception {
				return getTable(tab, null);
			}

		/**
		 * Returns {"stavki": items, "is_ns": flag} for the table, plus data when additionalData is
		 * given. It first refuses a table whose holder in openedBefore is neither 0 nor this
		 * request's deviceNo: with deviceNo 102, a holder of 102 passes and 105 throws. The table
		 * model is refreshed and the order reloaded, so the items reflect the database.
		 */
		private String getTable(int tab, Object additionalData) throws Exception {
			
			// Commits any transaction still open on this thread before the reads.
			Base.commitTransaction();

			JSONArray stavki = new JSONArray();
			String uuid = String.valueOf(tab);

			int openedTekuci = deviceNo;

			// the table is held open by another device
			if(openedBefore!=(0) && openedBefore!=openedTekuci){
				stanjeTables();
				throw new Exception(Language.get(UgoDesktop.pirkazPoruke(openedBefore))+" "+openedBefore);
			}
			
			
			// A tab with no entry in allTables yields null, the refresh throws and the request
			// answers 400.
			UTable t = kasa.allTables.get(tab);
			t.model.refresh();
			kasa.selectTable(tab);
			kasa.selectedTable.reloadOrder();
			int brojsaleitemova=kasa.selectedTable.order.orders.size();
			for (SaleItem si : kasa.selectedTable.order.orders) {
				stavki.put(new JSONObject(si.toMap()));
			}

			JSONObject res = new JSONObject();
			res.put("stavki", stavki);
			res.put("is_ns", t.order.getBoolean("is_ns"));
			if (additionalData != null) {
				res.put("data", additionalData);
			}
			return res.toString();
		}


		/**
		 * Returns kasa's table list after freeing the table this device holds. The device number
		 * is computed as for deviceNo, 99 plus the device row id, but it is kept in a local
		 * variable, so the static deviceNo is not changed; device id 3 frees the table whose
		 * opened value is 102.
		 */
		private String getStolovi(JSONObject data) throws JSONException {
			JSONObject res = new JSONObject();

			String uuid = data.getString("uuidDevice");
			if(uuid!=null){
				// release the table this device still holds open
				int deviceNo = (99+findIDByUUID(uuid));
				int provjeraId = findTableIdByOpened(deviceNo);		
				// findTableIdByOpened returns -1 when no table carries that number, and then
				// nothing is updated.
				if(provjeraId!=-1){
					updateOpenedInTables(provjeraId, 0);
				}
			}

			res.put("stolovi_string", kasa.getAllTablesSel());
			return res.toString();
		}

		/**
		 * Frees the table named by prethodniStol. A name that matches no table gives -1, and the
		 * update then matches no row. The answer always carries the fixed value "razdvajanje"
		 * under raz_string.
		 */
		private String oslobdiPrethodniStolKodRazdvajanja(JSONObject data) throws JSONException {
			JSONObject res = new JSONObject();
			String prethodniStol = data.getString("prethodniStol");
			if(prethodniStol!=null){
				updateOpenedInTables(stolIdPoImenu(prethodniStol), 0);
			}

			res.put("raz_string", "razdvajanje");
			return res.toString();
		}

		/**
		 * Id of the first table with the given name, or -1.
		 */
		private int stolIdPoImenu(String tableName) {
			Base.openTransaction();
			String query = "SELECT id FROM Tables WHERE name = ?";
			Integer id = (Integer) Base.firstCell(query, tableName);
			Base.commitTransaction();
			
			// Check if there is no result and return -1
			if (id != null) {
				return id;
			}
			return -1;
		}

		/**
		 * Handles each request on the server's worker thread. Each call opens its own ActiveJDBC
		 * connection, which Base ties to the current thread, and closes it in finally. Requests
		 * without a body, such as GET, only close the connection and leave the response untouched.
		 * A body that is not JSON leaves an empty object, so reading action throws and the answer
		 * is 400 with the JSON error message.
		 */
		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

			try {

				// A failed open is only printed; the action then throws at its first database
				// call.
				Base.open(DBConnectionPool.INSTANCE.connectionPool);
				Base.connection().setAutoCommit(true);

			} catch (Exception ex) {

				ex.printStackTrace();

			}
			
			String method = request.getRequestLine().getMethod().toUpperCase(Locale.ROOT);

			if (request instanceof HttpEntityEnclosingRequest) {
				synchronized(lock) {
					HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
					String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
					JSONObject jo = new JSONObject();
					try {
						jo = new JSONObject(body);
					} catch (JSONException ex) {
						System.out.println("JSONException in parsing body: " + ex.getMessage());
						ex.printStackTrace();
					}
					String responseBody = "";

					try {

						// LoginAction is routed without a passkey. Every other action needs the
						// user field to match a passkey, and the matching user becomes kasa's
						// operator before routing; otherwise the answer is 401.
						if ("LoginAction".equals(jo.getString("action"))) {
						responseBody = route(jo.getString("action"), jo.optJSONObject("data"));
						} else {
							User user = (User) User.findFirst("passkey=?", jo.getString("user"));

							if (user != null) {
								kasa.setUser(user);
								responseBody = route(jo.getString("action"), jo.optJSONObject("data"));
							} else {
								setResponseError(response, HttpStatus.SC_UNAUTHORIZED, "Neovlasteni korisnik, pogresna sifra");
								// The return still goes through finally, so the connection is
								// closed.
								return;
							}
						}

						response.setStatusCode(HttpStatus.SC_OK);
						// Every answer, success or error, allows any origin, so browser clients
						// served from other hosts can read it.
						response.addHeader("Access-Control-Allow-Origin", "*");
						StringEntity responseEntity = new StringEntity(responseBody, ContentType.create("application/json", "UTF-8"));
						response.setEntity(responseEntity);

					} catch (Exception e) {
						e.printStackTrace();
						// Failures are logged with the action name and the masked data, then
						// answered with 400 and the exception's message.
						Log.allOrder("ACTION_FAILED\n" + jo.optString("action"), bezLozinke(jo.optJSONObject("data")), kasa);
						setResponseError(response, HttpStatus.SC_BAD_REQUEST, e.getMessage());
					} finally {
						Base.close();
					}

				} 
			} else {
					Base.close();
					return;

			}
		}

		/**
		 * Writes {"message": text} with the given status. org.json drops a key put with a null
		 * value, so an exception without a message produces an empty object.
		 */
		private void setResponseError(HttpResponse response, int statusCode, String message) {
			response.setStatusCode(statusCode);
			response.addHeader("Access-Control-Allow-Origin", "*");
			JSONObject res = new JSONObject();

			try {
				res.put("message", message);
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}

				StringEntity responseEntity = new StringEntity(res.toString(), ContentType.create("application/json", "UTF-8"));
				response.setEntity(responseEntity);
		}


		/**
		 * Sets tables.opened for one table; the callers shown here write only 0, which frees it.
		 * An id with no row changes nothing.
		 */
		private void updateOpenedInTables(int idToUpdate, int newOpenedValue) {
			Base.openTransaction();
            Base.exec("UPDATE tables SET opened = ? WHERE id = ?", newOpenedValue, idToUpdate);
            Base.commitTransaction();
        }

		/**
		 * Reads tables.opened for one id. A missing row makes get(0) throw, and a null opened
		 * value fails the unboxing cast. In both cases route throws and the request answers 400.
		 */
		private int findOpenedByTableId(int tableId) {
			Base.openTransaction();
            String query = "SELECT opened FROM tables WHERE id = ?";
            List<Map> result = Base.findAll(query, tableId);
			Base.commitTransaction();
            Map<String, Object> row = result.get(0);
            return (int) row.get("opened");
        }

		/**
		 * First table held by the given device number, or -1; when several rows match, only the
		 * first row returned is used.
		 */
		private int findTableIdByOpened(int openedId) {
			Base.openTransaction();
			String query = "SELECT id FROM tables WHERE opened = ?";
			List<Map> result = Base.findAll(query, openedId);
			Base.commitTransaction();
		
			if (result.size() > 0) {
				Map<String, Object> row = result.get(0);
				return (int) row.get("id");
			}
		
			return -1; // Return -1 or any other value to indicate that no matching id was found
		}

		/**
		 * Adds a device row for the UUID; loginAction then reads its id back through findIDByUUID.
		 */
		private void insertUuid(String uuid) {
			Base.openTransaction();
			int insertedRows = Base.exec("INSERT INTO device (uuid) VALUES (?)", uuid);
			Base.commitTransaction();
			
			if (insertedRows > 0) {
				System.out.println("Uspješno je dodan zapis s UUID-om: " + uuid);
			} else {
				System.out.println("Nije uspjelo dodavanje zapisa s UUID-om: " + uuid);
			}
		}
		
		/**
		 * Id of the device row with this UUID, or -1. Login uses it, and so do the 99-plus-id
		 * device numbers.
		 */
		private int findIDByUUID(String uuid) {
			Base.openTransaction();
			String query = "SELECT id FROM device WHERE uuid = ?";
			List<Map> result = Base.findAll(query, uuid);
			Base.commitTransaction();
			
			if (!result.isEmpty()) {
				Map<String, Object> row = result.get(0);
				return (int) row.get("id");
			}
			
			return -1; // Return -1 or any other value to indicate that no matching id was found
		}
		
		
		// the device the login gave this identifier, as the login answers it; {} for an unknown one
		private String findDeviceIdentifikator(String uuid) throws Exception {
			JSONObject res = new JSONObject();
			int oznakaUredjaja = findIDByUUID(uuid);
			if (oznakaUredjaja != -1) {
				res.put("deviceIdentifier", uuid);
				res.put("oznakaUredjaja", oznakaUredjaja);
			}
			return res.toString();
		}
		
		// table_id arrives as "<table number>;<device uuid>"
		private int parseTableIdAndDevice(String inputString) {
			String[] parts = inputString.split(";");
	
			int brojStola = 0;
		
			if (parts.length == 2) {
				try {
					 brojStola = Integer.parseInt(parts[0]);
		
					String device = parts[1];
		
					String[] deviceParts = device.split("-");
					String tableId = deviceParts[0];

					deviceUuidNo = device;
		
					deviceNo = 99+findIDByUUID(deviceUuidNo);
				} catch (NumberFormatException e) {
					System.out.println("Nije moguće parsirati broj.");
				}
			} else {
				System.out.println("Neispravan format stringa.");
			}
		return brojStola;
		}


		

		/**
		 * Puts the tip into Sale's static fields and sets isAllOrder; a null tip is stored as
		 * zero. racunAction calls this just before prodaj.
		 */
		private void postaviNapojnicuIzAllOrdere(BigDecimal napojnica) {

			Sale.napojnica = napojnica != null ? napojnica : BigDecimal.ZERO;
			Sale.isAllOrder = true;

		}

		/**
		 * Restores the defaults of a zero tip and isAllOrder false after the sale.
		 */
		private void vratiPostavkeNapojnicuIzAllOrdere() {

			Sale.napojnica = BigDecimal.ZERO;
			Sale.isAllOrder = false;

		}
		
		
	}

	// id, name and opened state of every table
	private List<Map<String, Object>> stanjeTables() {
		Base.openTransaction();
		String query = "SELECT id, name, opened FROM Tables";
		List<Map> result = Base.findAll(query);
		Base.commitTransaction();
	
		List<Map<String, Object>> resultList = new ArrayList<>();
	
		// Every row's id and opened are unboxed to int, so each table must have non-null values
		// there. Rows are copied into new maps in query order.
		for (Map<String, Object> row : result) {
			int id = (int) row.get("id");
			String name = (String) row.get("name");
			int opened = (int) row.get("opened");
			
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("id", id);
			resultMap.put("name", name);
			resultMap.put("opened", opened);
			
			resultList.add(resultMap);
		}
		
		
		return resultList;
	}

}
