-- Schema of the restaurant (ugo) and retail (malo) databases, one script for both, for the mysql
-- client: bash scripts/createdb.sh <dbname>. Table names are lower case (the server runs with
-- lower_case_table_names=1, since the code also writes Sales, Tables, Products, ...).
-- It is the state at data version 495 (settings app.ver), so DBUpdater applies nothing to a fresh
-- database. Ids are signed INT: the code compares ids of different queries with equals().
-- Flags are TINYINT (not TINYINT(1), which the driver hands over as Boolean): the code reads them
-- both with getBoolean and with getInteger.

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Configuration, operators, payment
-- ---------------------------------------------------------------------------------------------

CREATE TABLE setting_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Column order matters: DBUpdater inserts "values(null, name, value, description, 0, 3)".
CREATE TABLE settings (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100) NOT NULL,
  value TEXT,
  description VARCHAR(255),
  type INT DEFAULT 0,
  setting_group_id INT,
  UNIQUE KEY uq_settings_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- user_level_id: 10 admin, 20 owner, 30 waiter or cashier. passkey is the login PIN.
CREATE TABLE users (
  id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(100),
  full_name VARCHAR(255),
  oib VARCHAR(11),
  user_level_id INT DEFAULT 30,
  passkey VARCHAR(50)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type is a bit mask: 1 card, 2 cash, 4 transaction account; 3 is "other".
CREATE TABLE payment_types (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  full_name VARCHAR(255),
  type INT DEFAULT 2,
  icon MEDIUMTEXT,
  enabled TINYINT DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tax_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  tax_1 DECIMAL(5,2) DEFAULT 0,
  tax_2 DECIMAL(5,2) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE printers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  ip VARCHAR(100),
  port INT,
  num_bell_times INT DEFAULT 0,
  num_copies_nn INT DEFAULT 1,
  is_print_slijed_header TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The four courses.
CREATE TABLE slijeds (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  short_name VARCHAR(20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE nacine_pripreme (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Time-based price lists: naziv 'Dan' or 'Happy Hour 1..3', dani "Mon Tue ...", od_h/do_h HH:mm:ss.
CREATE TABLE price_edits (
  id INT AUTO_INCREMENT PRIMARY KEY,
  naziv VARCHAR(100),
  dani VARCHAR(100),
  datum_od DATE,
  datum_do DATE,
  od_h VARCHAR(8),
  do_h VARCHAR(8)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE device (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid VARCHAR(100),
  UNIQUE KEY uq_device_uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE critical_errors (
  id INT AUTO_INCREMENT PRIMARY KEY,
  message TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Rooms and tables
-- ---------------------------------------------------------------------------------------------

CREATE TABLE table_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  printer_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type 0 square, otherwise round; opened is the comp.broj holding the table, 0 when free.
CREATE TABLE tables (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  table_group_id INT,
  color INT DEFAULT 12632256,
  position_x INT DEFAULT 0,
  position_y INT DEFAULT 0,
  angle INT DEFAULT 0,
  width INT DEFAULT 80,
  height INT DEFAULT 80,
  type INT DEFAULT 0,
  opened INT DEFAULT 0,
  allorder_sort INT DEFAULT 0,
  priprema VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Menu (restaurant) and stock articles (both)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE product_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE products (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  name_long VARCHAR(255),
  naziv_cijenik VARCHAR(255),
  description TEXT,
  note TEXT,
  nn_prefix VARCHAR(50),
  kpd VARCHAR(20),
  kpdDostava VARCHAR(20),
  unts VARCHAR(10),
  product_group_id INT,
  tax_group_id INT,
  delivery_tax_group_id INT,
  printer_id INT,
  price DECIMAL(15,2) DEFAULT 0,
  price_1 DECIMAL(15,2),
  price_2 DECIMAL(15,2),
  price_3 DECIMAL(15,2),
  price_4 DECIMAL(15,2),
  price_currency DECIMAL(15,2),
  cijena_na_dan DECIMAL(15,2),
  datum_cijene DATE,
  sidrena_cijena DECIMAL(15,2),
  sidreni_dan DATE,
  is_visible TINYINT DEFAULT 1,
  is_prilog TINYINT DEFAULT 0,
  is_detalji_auto TINYINT DEFAULT 0,
  is_multiply_to_price TINYINT DEFAULT 0,
  no_discount TINYINT DEFAULT 0,
  print_note TINYINT DEFAULT 0,
  sort_order INT DEFAULT 0,
  touch_button_color INT,
  touch_button_font_color INT,
  boja_fonta_kucanja INT,
  created DATETIME,
  created_by VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Side dishes allowed per product (prilog_id is a product with is_prilog).
CREATE TABLE product_prilogs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  product_id INT,
  prilog_id INT,
  is_default TINYINT DEFAULT 0,
  KEY idx_product_prilogs_product (product_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE article_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Display groups of articles (articles.prikaz_group_id).
CREATE TABLE art_show_grs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE keub_article_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- amount is the stock; feedback_compensation the deposit (povratna naknada) per unit.
CREATE TABLE articles (
  id INT AUTO_INCREMENT PRIMARY KEY,
  barcode VARCHAR(100),
  name VARCHAR(255),
  short_name VARCHAR(100),
  display VARCHAR(255),
  unit VARCHAR(20),
  unts VARCHAR(10),
  note TEXT,
  kpd VARCHAR(20),
  kpdDostava VARCHAR(20),
  tax_group_id INT,
  article_group_id INT,
  prikaz_group_id INT,
  keubarticle_group_id INT,
  keub TINYINT DEFAULT 0,
  amount DECIMAL(15,4) DEFAULT 0,
  price_buy DECIMAL(15,4) DEFAULT 0,
  price_sell DECIMAL(15,2) DEFAULT 0,
  price_sell_currency DECIMAL(15,2),
  feedback_compensation DECIMAL(15,2) DEFAULT 0,
  cijena_na_dan DECIMAL(15,2),
  datum_cijene DATE,
  sidrena_cijena DECIMAL(15,2),
  sidreni_dan DATE,
  dozvoljeni_kalo DECIMAL(15,4),
  isService TINYINT DEFAULT 0,
  is_visible TINYINT DEFAULT 1,
  no_discount TINYINT DEFAULT 0,
  print_note TINYINT DEFAULT 0,
  checkbox_labela TINYINT DEFAULT 0,
  touch_button_color INT,
  KEY idx_articles_barcode (barcode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Normative: a product is made of amount of each article.
CREATE TABLE product_items (
  id INT AUTO_INCREMENT PRIMARY KEY,
  product_id INT,
  article_id INT,
  amount DECIMAL(15,4) DEFAULT 0,
  KEY idx_product_items_product (product_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Manual stock changes.
CREATE TABLE articles_rucno (
  id INT AUTO_INCREMENT PRIMARY KEY,
  article_id INT,
  article_name VARCHAR(255),
  amount_old DECIMAL(15,4),
  amount_new DECIMAL(15,4),
  user_id INT,
  dt DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Price change records (zopc_razlog_promjene_id 2 = price change).
CREATE TABLE zopcs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  datum DATETIME,
  article_id INT,
  amount DECIMAL(15,4),
  price_sell_old DECIMAL(15,2),
  price_sell_new DECIMAL(15,2),
  price_old DECIMAL(15,2),
  price_new DECIMAL(15,2),
  razlika DECIMAL(15,2),
  zopc_razlog_promjene_id INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Partners and delivery
-- ---------------------------------------------------------------------------------------------

CREATE TABLE customers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  address VARCHAR(255),
  city VARCHAR(100),
  zip VARCHAR(20),
  oib VARCHAR(20),
  phone VARCHAR(50),
  email VARCHAR(255),
  contact_person VARCHAR(255),
  bank_account VARCHAR(50),
  note TEXT,
  tip_kupca VARCHAR(50),
  f2 TINYINT DEFAULT 0,
  loyality_code VARCHAR(50),
  loyality_discount_percent DECIMAL(5,2) DEFAULT 0,
  loyality_active TINYINT DEFAULT 0,
  created DATETIME,
  created_by VARCHAR(100),
  modified DATETIME,
  modified_by VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A customer's people, to whom goods are issued on an izdatnica (sale_items.osoba_id).
CREATE TABLE persons (
  id INT AUTO_INCREMENT PRIMARY KEY,
  customer_id INT,
  name VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE suppliers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  display VARCHAR(255),
  address VARCHAR(255),
  city VARCHAR(100),
  zip VARCHAR(20),
  oib VARCHAR(20),
  phone VARCHAR(50),
  email VARCHAR(255),
  contact_person VARCHAR(255),
  bank_account VARCHAR(50),
  note TEXT,
  created DATETIME,
  created_by VARCHAR(100),
  modified DATETIME,
  modified_by VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE deliverers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  icon MEDIUMTEXT,
  is_active TINYINT DEFAULT 1,
  is_interna_dostava TINYINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- product_id holds an article id in retail.
CREATE TABLE deliverer_prices (
  id INT AUTO_INCREMENT PRIMARY KEY,
  product_id INT,
  deliverer_id INT,
  price DECIMAL(15,2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Orders and sales
-- ---------------------------------------------------------------------------------------------

-- The open order of one table. modified follows every change (old orders are cleaned by it).
CREATE TABLE orders (
  id INT AUTO_INCREMENT PRIMARY KEY,
  table_id INT,
  customer_id INT,
  deliverer_id INT DEFAULT 0,
  is_NS TINYINT DEFAULT 0,
  is_loyality TINYINT DEFAULT 0,
  slijed INT DEFAULT 2,
  created DATETIME,
  modified DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY idx_orders_table (table_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A fiscal receipt. number is "<id>-<placeid>-<kasa.broj>" until ZamijeniCrticuNumberSales.
CREATE TABLE sales (
  id INT AUTO_INCREMENT PRIMARY KEY,
  number VARCHAR(50),
  date DATETIME,
  created DATETIME,
  created_by VARCHAR(255),
  cass_no VARCHAR(20),
  user_id INT,
  customer_id INT,
  payment_type_id INT,
  deliverer_id INT,
  eracun_id INT,
  price DECIMAL(15,2) DEFAULT 0,
  rounding DECIMAL(15,2) DEFAULT 0,
  broj_stavka INT,
  jir VARCHAR(50),
  kod VARCHAR(50),
  closed TINYINT DEFAULT 0,
  paragon VARCHAR(100),
  note TEXT,
  general_note TEXT,
  sale_id_storno INT,
  canceled_by INT,
  KEY idx_sales_date (date),
  KEY idx_sales_kod (kod)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A line of an order; it belongs to a receipt once sale_id is set. price is the line total.
CREATE TABLE sale_items (
  id INT AUTO_INCREMENT PRIMARY KEY,
  order_id INT,
  sale_id INT,
  product_id INT,
  amount DECIMAL(15,4) DEFAULT 0,
  amount_sent DECIMAL(15,4) DEFAULT 0,
  base_price DECIMAL(15,2) DEFAULT 0,
  discount_percent DECIMAL(5,2) DEFAULT 0,
  price DECIMAL(15,2) DEFAULT 0,
  tax_1 DECIMAL(5,2) DEFAULT 0,
  tax_2 DECIMAL(5,2) DEFAULT 0,
  comment TEXT,
  date DATETIME,
  delivery TINYINT DEFAULT 0,
  canceled_by INT,
  is_NS TINYINT DEFAULT 0,
  is_loyality TINYINT DEFAULT 0,
  nacin_pripreme_id INT,
  prilog_id INT,
  slijed INT DEFAULT 2,
  osoba_id INT,
  KEY idx_sale_items_order (order_id),
  KEY idx_sale_items_sale (sale_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A line of a retail receipt. price is the line total including the deposit.
CREATE TABLE retail_items (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sale_id INT,
  article_id INT,
  amount DECIMAL(15,4) DEFAULT 0,
  amount_divider DECIMAL(15,4) DEFAULT 1,
  base_price DECIMAL(15,2) DEFAULT 0,
  discount_percent DECIMAL(5,2) DEFAULT 0,
  price DECIMAL(15,2) DEFAULT 0,
  feedback_compensation DECIMAL(15,2) DEFAULT 0,
  base_feedback_compensation DECIMAL(15,2) DEFAULT 0,
  price_buy DECIMAL(15,4) DEFAULT 0,
  tax_1 DECIMAL(5,2) DEFAULT 0,
  tax_2 DECIMAL(5,2) DEFAULT 0,
  is_loyality TINYINT DEFAULT 0,
  canceled_by INT,
  KEY idx_retail_items_sale (sale_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tips (napojnica); a negative iznos cancels a tip.
CREATE TABLE tips (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sale_id INT,
  user_id INT,
  payment_type_id INT,
  iznos DECIMAL(15,2),
  date DATETIME,
  created DATETIME,
  fiskalizirana TINYINT NOT NULL DEFAULT 0,
  KEY idx_tips_sale (sale_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Non-fiscal slip (NS) control: one header per NS, its value negated, and its lines.
CREATE TABLE control_ns (
  id INT AUTO_INCREMENT PRIMARY KEY,
  created DATETIME,
  user_id INT,
  table_id INT,
  price DECIMAL(15,2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE control_ns_details (
  id INT AUTO_INCREMENT PRIMARY KEY,
  created DATETIME,
  user_id INT,
  table_id INT,
  product_id INT,
  amount DECIMAL(15,4),
  base_price DECIMAL(15,2),
  price DECIMAL(15,2),
  discount_percent DECIMAL(5,2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Kitchen ledger of dispatched order lines (one package per send).
CREATE TABLE nar_narudzba (
  id INT AUTO_INCREMENT PRIMARY KEY,
  narudzba_id INT NOT NULL,
  stanje VARCHAR(20) NOT NULL,
  otvorena_kad DATETIME,
  racun_id INT,
  zatvorena_kad DATETIME,
  UNIQUE KEY uq_nar_narudzba (narudzba_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE nar_dnevnik (
  id INT AUTO_INCREMENT PRIMARY KEY,
  paket_id VARCHAR(36),
  narudzba_id INT,
  stavka_id INT,
  proizvod_id INT,
  kolicina DECIMAL(15,4),
  tip_otpreme VARCHAR(20),
  kasa_broj VARCHAR(20),
  uredjaj_broj VARCHAR(100),
  korisnik_id INT,
  printer_id INT,
  ispisano_ok TINYINT DEFAULT 0,
  vrijeme DATETIME,
  KEY idx_nar_dnevnik_stavka (stavka_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Quotes (retail).
CREATE TABLE offers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  number VARCHAR(50),
  date DATE,
  customer_id INT,
  status VARCHAR(50),
  izdan_racun VARCHAR(50)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE offer_items (
  id INT AUTO_INCREMENT PRIMARY KEY,
  offer_id INT,
  article_id INT,
  amount DECIMAL(15,4),
  price_buy DECIMAL(15,4),
  price_sell DECIMAL(15,2),
  discount DECIMAL(5,2),
  napomena TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Stock documents
-- ---------------------------------------------------------------------------------------------

-- 0 primka, 1 otpis, 2 povratnica, 3 medjuskladisnica, 4 inventura, 6 e-invoice stock (Skladiste).
CREATE TABLE receiving_types (
  id INT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- broj_* hold "GGGG/NNNNNN" per document type.
CREATE TABLE receivings (
  id INT AUTO_INCREMENT PRIMARY KEY,
  supplier_id INT,
  type INT DEFAULT 0,
  number VARCHAR(100),
  broj_primka VARCHAR(20),
  broj_otpis VARCHAR(20),
  broj_povratnica VARCHAR(255),
  broj_medjuskladisnica VARCHAR(20),
  broj_inventura VARCHAR(20),
  date DATETIME,
  document_date DATETIME,
  price_buy DECIMAL(15,2) DEFAULT 0,
  price_sell DECIMAL(15,2) DEFAULT 0,
  trosak1 DECIMAL(15,2),
  trosak2 DECIMAL(15,2),
  trosak3 DECIMAL(15,2),
  uk_trosak DECIMAL(15,2),
  uk_nabavna_cijena DECIMAL(15,2),
  koef_troska DECIMAL(15,6) DEFAULT 1,
  posted TINYINT DEFAULT 0,
  canceled TINYINT DEFAULT 0,
  canceled_by INT,
  note TEXT,
  created DATETIME,
  created_by VARCHAR(100),
  modified DATETIME,
  modified_by VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE receiving_items (
  id INT AUTO_INCREMENT PRIMARY KEY,
  receiving_id INT,
  article_id INT,
  amount DECIMAL(15,4) DEFAULT 0,
  price DECIMAL(15,4) DEFAULT 0,
  price_buy DECIMAL(15,4) DEFAULT 0,
  price_sell DECIMAL(15,2) DEFAULT 0,
  price_sell_ukup DECIMAL(15,2),
  discount DECIMAL(5,2) DEFAULT 0,
  feedback_compensation DECIMAL(15,2),
  koef_troska DECIMAL(15,6) DEFAULT 1,
  marza_percent DECIMAL(15,2) DEFAULT 0,
  marza_per_unit DECIMAL(15,4) DEFAULT 0,
  marza_per_receiving DECIMAL(15,2) DEFAULT 0,
  tax_1 DECIMAL(5,2),
  tax_2 DECIMAL(5,2),
  KEY idx_receiving_items_receiving (receiving_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- E-invoices
-- ---------------------------------------------------------------------------------------------

CREATE TABLE eracun (
  id INT AUTO_INCREMENT PRIMARY KEY,
  document_id VARCHAR(100),
  status VARCHAR(50),
  br_racuna VARCHAR(100),
  tip_poruke VARCHAR(50),
  reference VARCHAR(100),
  ubl_xml LONGTEXT,
  oib_receiver VARCHAR(20),
  name_receiver VARCHAR(255),
  nacin_placanja VARCHAR(10),
  general_note TEXT,
  operator_id VARCHAR(20),
  operator_name VARCHAR(255),
  internal_status VARCHAR(50),
  external_status VARCHAR(50),
  error_message TEXT,
  error_code VARCHAR(50),
  iznos DECIMAL(15,2),
  fiscalization_response_id VARCHAR(100),
  fiscalization_successful TINYINT,
  fiscalization_error_code VARCHAR(50),
  fiscalization_error_message TEXT,
  sent_at DATETIME,
  created_at DATETIME,
  updated_at DATETIME,
  KEY idx_eracun_document (document_id),
  KEY idx_eracun_br_racuna (br_racuna)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- product_id on the restaurant side, article_id on the retail side.
CREATE TABLE eracun_stavke (
  id INT AUTO_INCREMENT PRIMARY KEY,
  eracun_id INT,
  product_id INT,
  article_id INT,
  quantity DECIMAL(15,4),
  price DECIMAL(15,4),
  line_extension_amount DECIMAL(15,2),
  vat_percentage DECIMAL(5,2),
  discount_percent DECIMAL(5,2),
  is_odradjeno_skladiste TINYINT DEFAULT 0,
  created_at DATETIME,
  KEY idx_eracun_stavke_eracun (eracun_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Goods issued (izdatnica) to a customer's person, and izdatnica lines invoiced as e-invoices.
CREATE TABLE izdatnica_logs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  created DATETIME,
  user_id INT,
  user_name VARCHAR(255),
  customer_id INT,
  customer_name VARCHAR(255),
  person_id INT,
  person_name VARCHAR(255),
  product_id INT,
  product_name VARCHAR(255),
  amount DECIMAL(15,4),
  price DECIMAL(15,2),
  eracun_id INT,
  document_id VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Logs
-- ---------------------------------------------------------------------------------------------

CREATE TABLE log_actions (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  name VARCHAR(255),
  compbroj INT,
  date DATETIME,
  action VARCHAR(50),
  description TEXT,
  KEY idx_log_actions_date (date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE log_login (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  compbroj INT,
  date DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Every text sent to a printer, while general.log_racun_narudzbe is on.
CREATE TABLE log_racun_narudzbe (
  id INT AUTO_INCREMENT PRIMARY KEY,
  created DATETIME,
  compbroj INT,
  poruka MEDIUMTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE kitchen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  user_name VARCHAR(255),
  product_id INT,
  product_name VARCHAR(255),
  amount DECIMAL(15,4),
  price DECIMAL(15,2),
  price_doc DECIMAL(15,2),
  date DATETIME,
  sale_item_id INT,
  KEY idx_kitchen_sale_item (sale_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE log_delete (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  sale_item_id INT,
  old_amount DECIMAL(15,4),
  new_amount DECIMAL(15,4),
  amount_sent DECIMAL(15,4),
  timestamp DATETIME,
  table_id INT,
  KEY idx_log_delete_sale_item (sale_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE log_delete_sent_to_kitchen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user VARCHAR(255),
  user_id INT,
  sale_item_id INT,
  sale_item_is_ns TINYINT,
  product_id INT,
  product VARCHAR(255),
  old_amount DECIMAL(15,4),
  new_amount DECIMAL(15,4),
  amount_sent DECIMAL(15,4),
  `table` VARCHAR(255),
  `timestamp` DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written by trigger trg_sale_items_audit on every change of a line's amount or canceled_by.
CREATE TABLE log_amount_sent_audit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  sale_item_id INT,
  old_amount DECIMAL(15,4),
  new_amount DECIMAL(15,4),
  old_canceled_by INT,
  new_canceled_by INT,
  changed_at DATETIME,
  KEY idx_log_amount_sent_audit_item (sale_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE log_duplikat_kuhinja (
  id INT AUTO_INCREMENT PRIMARY KEY,
  poruka TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sale_control_poslano (
  id INT AUTO_INCREMENT PRIMARY KEY,
  dateVrijeme DATETIME,
  s_id INT,
  am_poslano DECIMAL(15,4),
  operater VARCHAR(255),
  normativ VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Procedures and triggers
-- ---------------------------------------------------------------------------------------------

DELIMITER //

-- Stores the number of lines of one receipt in sales.broj_stavka.
CREATE PROCEDURE UpdateBrojStavka(IN p_sale_id INT)
BEGIN
  UPDATE sales
     SET broj_stavka = (SELECT COUNT(*) FROM sale_items WHERE sale_id = p_sale_id)
                     + (SELECT COUNT(*) FROM retail_items WHERE sale_id = p_sale_id)
   WHERE id = p_sale_id;
END //

-- Receipt numbers are stored as "12-POS1-1" and shown as "12/POS1/1".
CREATE PROCEDURE ZamijeniCrticuNumberSales()
BEGIN
  UPDATE sales SET number = REPLACE(number, '-', '/') WHERE number LIKE '%-%';
END //

-- Gives every line of a receiving the cost factor of its receiving.
CREATE PROCEDURE AzurirajPrimkePremaKoefTroska(IN p_receiving_id INT)
BEGIN
  UPDATE receiving_items ri
    JOIN receivings r ON r.id = ri.receiving_id
     SET ri.koef_troska = r.koef_troska
   WHERE r.id = p_receiving_id;
END //

-- Recomputes each NS control line total from amount, unit price and discount.
CREATE PROCEDURE PopravakTotalPriceControlNsDetails()
BEGIN
  UPDATE control_ns_details
     SET price = ROUND(amount * base_price * (100 - IFNULL(discount_percent, 0)) / 100, 2)
   WHERE amount IS NOT NULL AND base_price IS NOT NULL;
END //

-- Year hand-over, after the old year was copied to <db>_<year>: removes the year's receipts,
-- stock documents and logs so that the first receipt of the new year is number 1. Master data,
-- stock (articles.amount), e-invoices and the lines still open on tables stay.
CREATE PROCEDURE NovaGodina()
BEGIN
  DELETE FROM sale_items WHERE sale_id IS NOT NULL;
  DELETE FROM retail_items;
  DELETE FROM tips;
  DELETE FROM sales;
  DELETE FROM receiving_items;
  DELETE FROM receivings;
  DELETE FROM control_ns;
  DELETE FROM control_ns_details;
  DELETE FROM kitchen;
  DELETE FROM log_delete;
  DELETE FROM log_delete_sent_to_kitchen;
  DELETE FROM log_duplikat_kuhinja;
  DELETE FROM log_amount_sent_audit;
  DELETE FROM sale_control_poslano;
  DELETE FROM log_racun_narudzbe;
  ALTER TABLE sales AUTO_INCREMENT = 1;
  ALTER TABLE retail_items AUTO_INCREMENT = 1;
  ALTER TABLE tips AUTO_INCREMENT = 1;
  ALTER TABLE receivings AUTO_INCREMENT = 1;
  ALTER TABLE receiving_items AUTO_INCREMENT = 1;
END //

-- Copies the lines of a fiscalized e-invoice into a stock document (type 6, supplier 999) and
-- marks them done: retail lines by article_id, restaurant lines by product_id through the
-- normative. Each database only has lines of its own kind.
CREATE PROCEDURE sp_eracun_kopiraj_u_receiving(IN p_eracun_id INT)
BEGIN
  DECLARE v_receiving_id INT;
  DECLARE v_external_status VARCHAR(50);
  DECLARE v_tip_poruke VARCHAR(50);
  DECLARE v_eracun_date DATETIME;
  DECLARE v_br_racuna VARCHAR(100);
  DECLARE v_has_unprocessed INT DEFAULT 0;
  DECLARE v_is_storno TINYINT DEFAULT 0;
  SELECT external_status, br_racuna, tip_poruke INTO v_external_status, v_br_racuna, v_tip_poruke
    FROM eracun WHERE id = p_eracun_id;
  SELECT COUNT(*), MAX(created_at) INTO v_has_unprocessed, v_eracun_date FROM eracun_stavke
   WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0
     AND (article_id IS NOT NULL OR product_id IS NOT NULL);
  IF v_external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK')
     AND v_has_unprocessed > 0 THEN
    IF v_tip_poruke = 'Storno' THEN SET v_is_storno = 1; END IF;
    SELECT id INTO v_receiving_id FROM receivings WHERE note = CONCAT('ERACUN_ID:', p_eracun_id) LIMIT 1;
    IF v_receiving_id IS NULL THEN
      INSERT INTO receivings (supplier_id, price_buy, price_sell, date, created, created_by, modified, modified_by, canceled, canceled_by, note, document_date, number, type, posted, broj_povratnica)
      VALUES (999, 0, 0, IFNULL(v_eracun_date, NOW()), NOW(), 'eracun_trigger', NOW(), 'eracun_trigger', 0, NULL,
              CONCAT('ERACUN_ID:', p_eracun_id), IFNULL(v_eracun_date, NOW()), CONCAT(IF(v_is_storno, 'STORNO-', 'ERAC-'), p_eracun_id), 6, 0,
              CONCAT(IFNULL(v_br_racuna, ''), ' - ', IFNULL(v_external_status, 'UNKNOWN')));
      SET v_receiving_id = LAST_INSERT_ID();
    END IF;
    -- A storno gives stock back (positive amount), an invoice takes it out (negative amount).
    INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount)
    SELECT v_receiving_id, es.article_id,
           CASE WHEN v_is_storno = 1 THEN ABS(es.quantity) ELSE -1 * ABS(es.quantity) END,
           ABS(es.quantity) * es.price, es.price, es.price * (1 + IFNULL(es.vat_percentage, 25)/100), IFNULL(es.discount_percent, 0)
      FROM eracun_stavke es
     WHERE es.eracun_id = p_eracun_id AND es.article_id IS NOT NULL AND es.is_odradjeno_skladiste = 0;
    INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount)
    SELECT v_receiving_id, pi.article_id,
           CASE WHEN v_is_storno = 1 THEN ABS(pi.amount * es.quantity) ELSE -1 * ABS(pi.amount * es.quantity) END,
           ABS(pi.amount * es.quantity) * a.price_buy, a.price_buy, a.price_sell, 0
      FROM eracun_stavke es
      JOIN product_items pi ON pi.product_id = es.product_id
      JOIN articles a ON a.id = pi.article_id
     WHERE es.eracun_id = p_eracun_id AND es.article_id IS NULL AND es.product_id IS NOT NULL
       AND es.is_odradjeno_skladiste = 0;
    UPDATE receivings
       SET price_buy = (SELECT COALESCE(SUM(ABS(amount) * price_buy), 0) FROM receiving_items WHERE receiving_id = v_receiving_id),
           price_sell = (SELECT COALESCE(SUM(ABS(amount) * price_sell), 0) FROM receiving_items WHERE receiving_id = v_receiving_id)
     WHERE id = v_receiving_id;
    UPDATE eracun_stavke SET is_odradjeno_skladiste = 1
     WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0
       AND (article_id IS NOT NULL OR product_id IS NOT NULL);
  END IF;
END //

CREATE TRIGGER trg_eracun_stavke_insert AFTER INSERT ON eracun_stavke FOR EACH ROW
BEGIN
  IF (NEW.article_id IS NOT NULL OR NEW.product_id IS NOT NULL) AND NEW.is_odradjeno_skladiste = 0 THEN
    CALL sp_eracun_kopiraj_u_receiving(NEW.eracun_id);
  END IF;
END //

CREATE TRIGGER trg_eracun_status_update AFTER UPDATE ON eracun FOR EACH ROW
BEGIN
  IF NEW.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK')
     AND (OLD.external_status IS NULL OR OLD.external_status NOT IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK')) THEN
    CALL sp_eracun_kopiraj_u_receiving(NEW.id);
  END IF;
END //

-- Audit of order lines: every change of amount or canceled_by (the kitchen send checks it).
CREATE TRIGGER trg_sale_items_audit AFTER UPDATE ON sale_items FOR EACH ROW
BEGIN
  IF NOT (OLD.amount <=> NEW.amount) OR NOT (OLD.canceled_by <=> NEW.canceled_by) THEN
    INSERT INTO log_amount_sent_audit (sale_item_id, old_amount, new_amount, old_canceled_by, new_canceled_by, changed_at)
    VALUES (NEW.id, OLD.amount, NEW.amount, OLD.canceled_by, NEW.canceled_by, NOW());
  END IF;
END //

DELIMITER ;

-- ---------------------------------------------------------------------------------------------
-- Seed rows
-- ---------------------------------------------------------------------------------------------

INSERT INTO setting_groups (id, name) VALUES
  (1, 'Postavke rada programa'),
  (2, 'Ispis'),
  (3, 'Administracija i email'),
  (4, 'Ovlasti osoblja');

-- id 1 is PaymentType.ID_CASH. The reports name a payment type by the first three letters of
-- full_name: GOT, KAR, Tra, Ost.
INSERT INTO payment_types (id, name, full_name, type, enabled) VALUES
  (1, 'Gotovina', 'GOTOVINA', 2, 1),
  (2, 'Kartice', 'KARTICE', 1, 1),
  (4, 'Virmanski', 'Transakcijski račun', 4, 1),
  (8, 'Ostalo', 'Ostalo', 3, 1);

INSERT INTO tax_groups (id, name, tax_1, tax_2) VALUES
  (1, 'PDV 25%', 25, 0),
  (2, 'PDV 13%', 13, 0),
  (3, 'PDV 5%', 5, 0),
  (4, 'PDV 0%', 0, 0);

INSERT INTO slijeds (id, name, short_name) VALUES
  (1, 'Predjelo', 'PRED'),
  (2, 'Glavno jelo 1', 'GL1'),
  (3, 'Glavno jelo 2', 'GL2'),
  (4, 'Desert', 'DES');

INSERT INTO receiving_types (id, name) VALUES
  (0, 'Primka'),
  (1, 'Otpis'),
  (2, 'Povratnica'),
  (3, 'Međuskladišnica'),
  (4, 'Inventura'),
  (6, 'Skladiste');

-- The supplier of the stock documents made from e-invoices.
INSERT INTO suppliers (id, name, address, city, phone, display, created, created_by, modified, modified_by, zip, oib, contact_person, bank_account, email, note)
VALUES (999, 'E-Racun Skladiste', '', '', '', 'E-Racun Skladiste', NOW(), 'system', NOW(), 'system', '', '', '', '', '', 'Automatski kreiran za E-Racun povratnice');

-- The operator to log in with: PIN 1234.
INSERT INTO users (id, username, full_name, oib, user_level_id, passkey) VALUES
  (1, 'admin', 'Administrator', '12345678903', 10, '1234');

-- The kitchen printer: the register's own print server (print_server.pos_tcpport 4321).
INSERT INTO printers (id, name, ip, port, num_bell_times, num_copies_nn, is_print_slijed_header) VALUES
  (1, 'Printer 1', '127.0.0.1', 4321, 0, 1, 0);

INSERT INTO table_groups (id, name, printer_id) VALUES (1, 'Sala', 1);

INSERT INTO tables (id, name, table_group_id, position_x, position_y, type) VALUES
  (1, '1', 1, 20, 20, 0),
  (2, '2', 1, 120, 20, 0),
  (3, '3', 1, 220, 20, 1),
  (4, '4', 1, 320, 20, 1);

-- Every table has its open order.
INSERT INTO orders (id, table_id, created) VALUES
  (1, 1, NOW()),
  (2, 2, NOW()),
  (3, 3, NOW()),
  (4, 4, NOW());

-- Every setting the code reads, with its default: rows missing here could not be edited in the
-- settings dialog, and the program parses several of them (numbers, lists, texts it prints).
INSERT INTO settings (name, value, description, type, setting_group_id) VALUES
  ('app.ver', '495', 'Verzija aplikacije', 0, 3),
  ('general.name', 'Ugo', 'Naziv objekta BOLD:', 0, 1),
  ('general.oib', '12345678903', 'OIB Firme', 0, 1),
  ('general.placeid', 'POS1', 'Oznaka poslovnog prostora (samo slova i brojevi)', 0, 1),
  ('general.street', '', 'Ulica', 0, 1),
  ('general.str_num', '', 'Broj', 0, 1),
  ('general.str_num_dodatak', '', 'Dodatak kucnom broju', 0, 1),
  ('general.post', '', 'Poštanski broj', 0, 1),
  ('general.resort', '', 'Naselje', 0, 1),
  ('general.opcina', '', 'Opcina', 0, 1),
  ('general.radno_vrijeme', '', 'Radno vrijeme', 0, 1),
  ('general.iban', '', 'IBAN (Ziro racun)', 0, 1),
  ('general.R', '1', 'Korisnik R1 ili R2 (upisati 1 za R1, 2 za R2)?', 0, 1),
  ('duty.free', 'yes', 'PDV obveznik', 0, 1),
  ('general.prag_pdv', '60000', 'Prag PDV-a', 0, 1),
  ('general.iznos_ne_podl_opor', 'no', 'Iznos ne podl opor', 0, 1),
  ('general.fiscalize', 'yes', 'Fiskalizira', 0, 1),
  ('general.swOIB', '', 'OIB proizvodjaca SW', 0, 1),
  ('general.fiskalizira_transakcijski', 'no', 'Fiskalizira transakcijski racun', 0, 1),
  ('fiskal.url', 'https://127.0.0.1:8449/FiskalizacijaService', 'Adresa servisa za fiskalizaciju', 0, 3),
  ('fiskal.connect_timeout', '3000', 'Fiskalizacija: cekanje na vezu (ms)', 0, 3),
  ('fiskal.read_timeout', '5000', 'Fiskalizacija: cekanje na odgovor (ms)', 0, 3),
  ('general.allways_offline', 'no', 'Uvijek offline (ne izdaje racune)', 0, 1),
  ('general.euro', 'no', 'Info tecaj eura', 0, 1),
  ('general.euro_exchange_rate', '7.53450', 'Tecaj eura', 0, 1),
  ('general.polog_blagajne', '0.00', 'Polog Blagajne', 0, 1),
  ('general.servis_info', '', 'Servis Info na login', 0, 1),
  ('general.restoranski_mod', 'no', 'Restoranski mod', 0, 1),
  ('general.retail', 'no', 'Maloprodaja', 0, 1),
  ('general.materijalno', 'no', 'Materijalno poslovanje', 0, 1),
  ('general.discount', 'no', 'Omogucen popust', 0, 1),
  ('general.popust_detaljan', 'no', 'Popust detaljan', 0, 1),
  ('general.max_discount', '100', 'Maksimum popust', 0, 1),
  ('loyality', 'no', 'Loyality mod', 0, 1),
  ('napojnica.use', 'no', 'Rad sa napojnicom', 0, 1),
  ('dostava', 'no', 'Dostava', 0, 1),
  ('general.ns_enabled', 'no', 'Rad sa NS', 0, 1),
  ('general.ns_btn_jar', 'no', 'Button NS u jar', 0, 1),
  ('general.nn_prije_gotovina', 'no', 'Izbaci NN prije gotovina', 0, 1),
  ('general.order_control', 'no', 'Kontrola narudzbi', 0, 1),
  ('general.order_details', 'no', 'Button detalji u tablici', 0, 1),
  ('order.enabled', 'yes', 'Rad sa narudžbama', 0, 1),
  ('order.ukupno', 'no', 'Ukupno na narudzbi', 0, 1),
  ('order.prices_in_NS', 'no', 'Prikaz cijena u NS', 0, 1),
  ('kasa.vise_stolova', 'yes', 'Rad sa više stolova', 0, 1),
  ('kasa.vise_konobara', 'no', 'Više Operatera radi na jednoj kasi', 0, 1),
  ('kasa.ladica', 'no', 'Ladica se otvara automatski', 0, 1),
  ('table_auto_show', 'no', 'Da li se otvara automatski prikazstolova nakon NN NS GOT', 0, 1),
  ('dialog_kolicina_dva_reda', 'no', 'Kolicina sa 2 polja (A x B)', 0, 1),
  ('general.kolicina_3_decimale', 'no', 'Kolicina sa 3 decimale', 0, 1),
  ('general.days_clean_tables', '0', 'Broj dana za ciscenje stolova (0 - beskonacno)', 0, 1),
  ('general.table_orders_background_color', '16777215', 'Pozadinska boja', 0, 1),
  ('general.action_button_font_size', '13', 'Velicina fonta - akcijski buttoni desno', 0, 1),
  ('general.show_changelog_on_start', 'no', 'Novosti u programu', 0, 1),
  ('izdatnica.use', 'no', 'Rad sa izdatnicama', 0, 1),
  ('izdatnica.total', 'no', 'Ukupno na izdatnicama', 0, 1),
  ('general.allorder_enabled', 'no', 'Mobilni mod', 0, 1),
  ('general.allorder_izdaje_racun', 'no', 'Mobilna kasa izdaje racun', 0, 1),
  ('general.allorder_izdaje_ns', 'no', 'Mobilna kasa izdaje NS', 0, 1),
  ('general.allorder_default_printer_id', '1', 'Default printer_id za poruke iz AllOrder', 0, 1),
  ('general.nar_dnevnik', 'no', 'Dnevnik narudzbi kuhinje', 0, 1),
  ('general.mp_show_product_groups', 'no', 'Touch groupe u MP', 0, 1),
  ('general.mp_show_discount', 'no', 'Prikazi popust u maloprodaja', 0, 1),
  ('general.mp_dijalog_cijena', 'no', 'Prikazi dijalog za cijena u maloprodaja', 0, 1),
  ('general.mp_operater_vidi_nc', 'no', 'Operater vidi nabavnu cijenu', 0, 1),
  ('general.povrat_novca', 'no', 'Dijalog za povrat novca', 0, 1),
  ('general.operater_gleda_primke', 'no', 'Operater gleda primke?', 0, 1),
  ('product.sort', 'Abecedu', 'Sort normativa', 0, 1),
  ('general.region', '7282385', 'Region', 0, 1),
  ('general.eracun.api_url', 'http://127.0.0.1:8086', 'E-RACUN API URL', 0, 1),
  ('general.eracun.api_key', '', 'E-RACUN API kljuc', 0, 1),
  ('general.eracun.company_vat', '', 'E-RACUN OIB tvrtke (sa HR prefiksom)', 0, 1),
  ('general.eracun.enabled', 'no', 'E-RACUN funkcionalnost omogucena (1=DA, 0=NE)', 0, 1),
  ('general.eracun.prod', 'yes', 'Eracun produkcija yes ili no', 0, 1),
  ('general.eracun.rok_placanja', '15', 'Broj dana rok placanja', 0, 1),
  ('general.eracun.kasa.broj', '1', 'E-RACUN kasa broj', 0, 1),
  ('eracun.kpd.dostava', 'no', 'KPD dostava ukljucen za ercaun', 0, 1),
  ('general.eracun.obracun_pdv_prema_naplacnoj_naknadi', 'no', 'Obracun pdv prema naplacnoj naknadi', 0, 1),
  ('general.eracun.povratna_naknada', 'no', 'E-RACUN povratna naknada', 0, 1),
  ('general.eracun.porez_na_potrosnju', 'no', 'E-RACUN porez na potrosnju', 0, 1),
  ('eracun.naziv_frime_F2', '', 'Naziv firme koji ide u F2', 0, 1),
  ('general.cash_receipt_count', '1', 'Broj kopija racuna placenih gotovinom', 0, 2),
  ('general.card_receipt_count', '1', 'Broj kopija racuna placenih karticama', 0, 2),
  ('general.ns_count', '1', 'Broj NS kopija za print', 0, 2),
  ('izdatnica.num_copies', '1', 'Broja kopija izdatnica', 0, 2),
  ('invoice.header', '', 'Header malog racuna', 1, 2),
  ('invoice.footer', '', 'Footer malog racuna', 1, 2),
  ('order.header', '', 'Tekst u glavi narudžbe', 1, 2),
  ('order.footer', '', 'Tekst na kraju narudžbe', 1, 2),
  ('ns.footer', '', 'Dodatna napomena NS', 1, 2),
  ('izdatnica.header', '', 'Header izdatnice', 1, 2),
  ('izdatnica.footer', '', 'Footer izdatnice', 1, 2),
  ('duty.comment', '', 'Poruka za obveznike koji nisu u PDV sustavu', 1, 2),
  ('general.ns_label_total', 'UKUPNO', 'Labela za ukupno na NS', 0, 2),
  ('general.ns_cijene_sazeti_ispis', 'no', 'Cijene na sazeti ispis NS', 0, 2),
  ('general.euro_na_ns', 'no', 'Info tecaj eura na NS', 0, 2),
  ('general.naziv_na_racun_2_reda', 'no', 'Naziv na racun u 2 reda', 0, 2),
  ('general.print_stol_na_racun', 'no', 'Ispis stola na racunu', 0, 2),
  ('general.sort_nn_po_abc', 'no', 'Sort na narudzba u kuhinji po ABC', 0, 2),
  ('narudzba.velika_slova', 'no', 'Narudzba velikim slovima', 0, 2),
  ('security.admin_password', '1234', 'Lozinka', 0, 4),
  ('security.barman_can_see_receipts', 'no', 'Operater vidi racune', 0, 4),
  ('security.barman_can_see_reports', 'no', 'Operater vidi izvještaje', 0, 4),
  ('security.barman_can_see_product_sales', 'no', 'Operater vidi pregled prodaje po normativu', 0, 4),
  ('security.barman_can_storno', 'no', 'Operate storinira racun', 0, 4),
  ('security.barman_can_delete_ns', 'no', 'Operater brise NS', 0, 4),
  ('security.barman_can_decrease_amount', 'yes', 'Operater briše stavke sa stola', 0, 4),
  ('security.konobar_brise_naruceno_u_kuhinji', 'no', 'Konobar brise poslano u kuhinji', 0, 4),
  ('security.lock_product_groups', 'no', 'Zakljucavanje grupe za kucanje', 0, 4),
  ('operater.moze_davati_popust', 'no', 'Operater moze davati popust', 0, 4),
  ('general.admin_izdaje_racun', 'yes', 'Admin izdaje racun', 0, 4),
  ('general.barmen_can_print_old_bills', 'no', 'Operater printa stare racune', 0, 4),
  ('general.log_actions', 'no', 'Logiraj akcije korisnika', 0, 4),
  ('general.log_racun_narudzbe', 'no', 'Logiranje racuna i narudzbi yes ili no', 0, 4),
  ('backup.auto_on_start', 'no', 'Backup na paljenju', 0, 3),
  ('backup.auto_on_end', 'no', 'Backup na gasenju', 0, 3),
  ('general.kasa_glavna_ip', '127.0.0.1', 'Lokalna IP adresa na Glavna Kasa', 0, 3),
  ('general.kr_in_config_local', '', 'Racunala s oznakom kr u config_local', 0, 3),
  ('webreports.enabled', 'no', 'Salji na web', 0, 3),
  ('webreports.password', '1234', 'Pass za webreports', 0, 3),
  ('webreports.retroactive_sent', 'no', 'Retroaktivno racuni webreport yes ili no', 0, 3),
  ('webreports.izvjestaji.enabled', 'no', 'Izvjestaji - salji na web', 0, 3),
  ('webreports.izvjestaji.password', '1234', 'Izvjestaji - pass za enkripciju', 0, 3),
  ('webreports.izvjestaji.retroactive_sent', 'no', 'Izvjestaji - retroaktivno poslano', 0, 3),
  ('webprimke.enabled', 'no', 'Primke preko web', 0, 3),
  ('licence.synchro.url.1', 'http://127.0.0.1:8085', 'Adresa vanjskog glavnog servera za dohvat licenci', 0, 3),
  ('licence.synchro.url.2', '', 'Adresa vanjskog pomocnog servera za dohvat licenci', 0, 3),
  ('update.url', 'http://127.0.0.1:8085/updates/', 'Adresa servera za nadogradnju', 0, 3),
  ('update.versions_url', 'http://127.0.0.1:8085/updates/action.php?action=versions', 'Adresa popisa verzija programa', 0, 3),
  ('webreports.url', 'http://127.0.0.1:8085/webreports/', 'Adresa servera za web reporte', 0, 3),
  ('webreports.izvjestaji.url', 'http://127.0.0.1:8085/izvjestaji/', 'Adresa servera za web izvjestaje', 0, 3);
