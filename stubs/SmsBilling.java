/**
 * Stands in for the operator's SMS billing, which cannot be reached from here: it sends no
 * message and answers unpaid. Only tests switch paid on; no main code sets it.
 */
public final class SmsBilling {
    /** The answer to every message: false, set to true by tests alone. */
    static boolean paid = false;

    private SmsBilling() {
    }

    /** Stands for sending the SMS code (such as "##0601") for the product text; returns paid. */
    static boolean send(String code, String text) {
        return paid;
    }
}
