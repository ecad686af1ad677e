/*
 * Enumerates the payment methods a card or account may have.
 */
package app.branding;

public enum CardType {
    CHECK, AMEX, VISA, MASTERCARD, DISCOVER, JCB, MAESTRO,
    DINERS, CIRRUS, SWITCH, TWOCO, SOLO,
    PAYPAL, BANKWIRE, BITCOIN
}
