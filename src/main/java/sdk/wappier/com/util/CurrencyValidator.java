package sdk.wappier.com.util;

import java.util.Currency;

public class CurrencyValidator {

    // true when code is an ISO 4217 currency code (e.g. "USD")
    public static boolean isValid(String code) {
        if (code == null) {
            return false;
        }
        try {
            return Currency.getInstance(code) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
