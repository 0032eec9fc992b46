/*
 * Holds the three strings of one payment result, read once from the map when the object is made.
 * The getters and toString only read those fields, and a key absent from the map leaves its field
 * null.
 */
package wcs.gamestore.utlis.ali.pay;

import java.util.Map;

/**
 * The map PayTask.payV2 returns, read by key: resultStatus ("9000" = paid), result (the
 * response JSON text) and memo.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // With a null map, all three fields stay null instead of throwing.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, e.g. memo={null}.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
