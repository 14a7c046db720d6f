/*
 * An empty public class; it declares no fields or methods.
 */
package rs.nom.dev.ugo.util;

public class ReportEmailSender {
}
