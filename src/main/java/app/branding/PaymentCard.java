/*
 * Holds a card number, expiry date and card type, all fixed when code in this package constructs
 * it.
 */
package app.branding;

public class PaymentCard {
    private final String cardNumber;
    private final String expiryDate;
    private final CardType cardType;

    PaymentCard(String cardNumber, String expiryDate, CardType cardType) {
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.cardType = cardType;
    }
}
