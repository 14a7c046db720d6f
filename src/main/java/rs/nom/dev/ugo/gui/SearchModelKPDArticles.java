/*
 * Table model that loads articles once, in its constructor, and serves them as rows of four
 * columns: group name, name, selling price and KPD. Empty search text loads every article; any
 * other text keeps only articles whose KPD contains it, ignoring case. Rows are ordered by group
 * id, then name, and getArticleAt maps a row back to its Article.
 */
package rs.nom.dev.ugo.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * KPD Search Model for Articles
 */
public class SearchModelKPDArticles extends AbstractTableModel {

    public List<Article> articles = new ArrayList<>();

    private String[] tableModelColumnNames = {
        Language.get("Grupa"),
        Language.get("Naziv"),
        Language.get("Cijena"),
        "KPD"
    };

    public SearchModelKPDArticles(String criteria) {
        // criteria must not be null; lowercasing here plus LOWER(kpd) in SQL makes the match
        // case-insensitive.
        criteria = criteria.toLowerCase().trim();
        
        List<Article> allArticles;
        // Example: " 10.7 " becomes 10.7 and the pattern %10.7%, matching a stored 10.71.11; a
        // null kpd never matches LIKE.
        if (criteria.isEmpty()) {
            // Show all articles
            allArticles = Article.findAll().orderBy("article_group_id ASC, name ASC");
        } else {
            // Search by KPD
            allArticles = Article.where("LOWER(kpd) LIKE ?", "%" + criteria + "%")
                               .orderBy("article_group_id ASC, name ASC");
        }

        for (Article a : allArticles) {
            articles.add(a);
        }
    }

    @Override
    public int getRowCount() {
        return articles.size();
    }

    @Override
    public int getColumnCount() {
        return 4; // Group, Name, Price, KPD
    }

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Article a = articles.get(rowIndex);

        switch (columnIndex) {
            case 0: // Group
                // The group is fetched by id on every call, so each render of this cell queries; a
                // missing group yields an empty string.
                ArticleGroup ag = ArticleGroup.findById(a.getInteger("article_group_id"));
                return ag != null ? ag.getString("name") : "";
            case 1: // Name
                return a.getString("name");
            case 2: // Price
                // A null price_sell shows as 0.00.
                return a.getBigDecimal("price_sell") != null ? a.getBigDecimal("price_sell").toString() : "0.00";
            case 3: // KPD
                return a.getString("kpd") != null ? a.getString("kpd") : "";
        }

        return "";
    }

    /**
     * Get Article object at specific row index
     */
    public Article getArticleAt(int rowIndex) {
        // Returns null outside 0 to size minus one, including -1 for no selection.
        if (rowIndex >= 0 && rowIndex < articles.size()) {
            return articles.get(rowIndex);
        }
        return null;
    }
}
