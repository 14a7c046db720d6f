/*
 * A retail sale line that holds an article, a quantity, a unit price, a discount percent (pop) and
 * a per-unit add-on (povn, read from feedback_compensation). It keeps the line total finPrice in
 * step with those values. Every method that changes quantity, price or discount recomputes
 * finPrice as amount × priceSell × (100 − pop)/100 + amount × povn, so povn is never discounted.
 * The setFinRItemPrice and setFinRItemPriceSingle overloads work the other way round, solving for
 * pop so that the recomputed total hits a requested price.
 */
package rs.nom.dev.ugo.umodels;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.services.PricesService;
import rs.nom.dev.ugo.util.Language;

public class URetailItem {
   Article article;
   BigDecimal amount;
   String tb;
   /**
    * Discount in percent, where 0 means no discount; it can go negative when a requested price is
    * above list.
    */
   BigDecimal pop = BigDecimal.ZERO;
   BigDecimal finPrice;
   BigDecimal povn = BigDecimal.ZERO;
   /**
    * Only stored and returned; it plays no part in any price calculation here.
    */
   BigDecimal amountDivider = BigDecimal.ONE;
   BigDecimal priceSell = null;
   boolean isLoyality = false;
   boolean priceOverridden = false;

   public BigDecimal getPovn(){
       return povn;
   }
   /**
    * The part of the line total that the discount never touches.
    */
   public BigDecimal getFullPovn(){
       return amount.multiply(povn);
   }

   /**
    * Missing price_sell or feedback_compensation values count as zero; with amount 1 the total is
    * just priceSell + povn, for example 10 + 0.5 = 10.5.
    */
   public URetailItem(Article article) {
      this.article = article;
      this.amount = BigDecimal.ONE;
      pop = BigDecimal.ZERO;
      povn = article.getBigDecimal("feedback_compensation");
      if (povn == null) {
         povn = BigDecimal.ZERO;
      }
      priceSell = article.getBigDecimal("price_sell");
      if(priceSell == null) priceSell = BigDecimal.ZERO;
      finPrice = priceSell.add(povn);
   }
   public URetailItem(Article article, BigDecimal amount) {
      this.article = article;
      this.amount = amount;
      pop = BigDecimal.ZERO;
      povn = article.getBigDecimal("feedback_compensation");
      if (povn == null) {
         povn = BigDecimal.ZERO;
      }
      this.priceSell = article.getBigDecimal("price_sell");
      if(priceSell == null) priceSell = BigDecimal.ZERO;
      // Example: price 10, povn 0.5, amount 3 gives (10 + 0.5) × 3 = 31.5.
      this.finPrice = (priceSell.add(povn)).multiply(amount);
   }

   public Article getArticle() {
      return article;
   }

   public void addAmount(BigDecimal toAdd) {
      amount = amount.add(toAdd);
      setFinRItemPrice();
   }

   public void setAmount(BigDecimal toSet) {
      amount = toSet;
      setFinRItemPrice();
   }

   public void subAmount(BigDecimal toSub) {
      amount = amount.subtract(toSub);
      setFinRItemPrice();
   }

   public BigDecimal getAmount() {
      return amount;
   }

   public void setAmountDivider(BigDecimal d) {
      amountDivider = d;
   }

   public BigDecimal getAmountDivider() {
      return amountDivider;
   }

   public void setBarcode(String bc) {
      // The lookup matches any article, this one included, so setting a barcode the article
      // already has also shows the duplicate dialog and saves nothing.
      if (Article.findFirst("barcode=?", bc) != null) {
         JOptionPane.showMessageDialog(null, Language.get("Ne mogu da budu dva artikla sa istim barcode-om!"));
         return;
      }
      // The save runs in its own transaction; a runtime failure is rolled back and rethrown to the
      // caller.
      Base.openTransaction();
      try {
         article.set("barcode", bc);
         article.saveIt();
         Base.commitTransaction();
      } catch (RuntimeException e) {
         Base.rollbackTransaction();
         throw e;
      }
   }

   public void setPriceSellOverride(BigDecimal price) {
      // Replaces the unit price but keeps the current pop and povn, so an existing discount still
      // applies to the new price.
      priceSell = price;
      priceOverridden = true;
      setFinRItemPrice();
   }

   public boolean isPriceOverridden() {
      return priceOverridden;
   }

   public void setPop(BigDecimal bd) {
      // Articles flagged no_discount ignore the call, keeping their current pop and total.
      if (1 == article.getInteger("no_discount")) {
     return;
      }
      this.pop = bd;
      setFinRItemPrice();
   }

   public String getTB() {
      return tb;
   }

   public BigDecimal getPop() {
      return this.pop;
   }

   public BigDecimal getPriceSell() {
      return this.priceSell;
   }

   public void setDelivery(Integer delivererID) {
	   // The unit price comes from the per-deliverer price list, and the total is then recomputed
	   // with the same formula as setFinRItemPrice().
	   this.priceSell = PricesService.INSTANCE.getPrice(
		         article,
		         delivererID);
      this.finPrice = this.amount.multiply(this.priceSell).multiply((new BigDecimal(100)).subtract(pop).divide(new BigDecimal(100), 6, RoundingMode.HALF_EVEN));
      this.finPrice = this.finPrice.add(this.amount.multiply(povn));
   }

   private void setFinRItemPrice() {
      // The discount factor is rounded to 6 decimals with HALF_EVEN; for example, amount 2, price
      // 10, pop 15 and povn 0.5 give 2 × 10 × 0.85 + 1 = 18.
      finPrice = amount.multiply(priceSell).multiply((new BigDecimal(100)).subtract(pop).divide(new BigDecimal(100), 6, RoundingMode.HALF_EVEN));
      finPrice = finPrice.add(amount.multiply(povn));
   }

   public void setFinRItemPrice(BigDecimal price) {
      // Solves the total formula for pop: (price − amount × povn) × 100 / (amount × priceSell),
      // subtracted from 100. For example, 18 with amount 2, povn 0.5 and price 10 gives 1700 / 20
      // = 85, so pop is 15. A zero amount or priceSell throws ArithmeticException.
      BigDecimal tmp = price.subtract(amount.multiply(povn)).multiply(new BigDecimal(100));
      tmp = tmp.divide(amount.multiply(priceSell), 6, RoundingMode.HALF_EVEN);
      this.pop = (new BigDecimal(100)).subtract(tmp);
      setFinRItemPrice();
   }

   public void setFinRItemPriceSingle(BigDecimal price) {
      // The per-unit version of the same solution: for example, price 9, povn 0.5 and priceSell 10
      // give 100 × (1 − 0.85) = 15.
      pop = (new BigDecimal(100)).multiply(BigDecimal.ONE.subtract(price.subtract(povn).divide(priceSell, 6, RoundingMode.HALF_EVEN)));
      setFinRItemPrice();
   }

   public BigDecimal getFinRItemPrice() {
      return this.finPrice;
   }

   public BigDecimal getRItemPriceWithDiscountSingle() {
      // Unit price after discount, without povn.
      return priceSell.multiply(new BigDecimal(100).subtract(pop).divide(new BigDecimal(100), 6, RoundingMode.HALF_EVEN));
   }
   public boolean isLoyality() {
      return isLoyality;
   }

   public void setIsLoyality(boolean is) {
      isLoyality = is;
   }

}
