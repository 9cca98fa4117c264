package unnamed;

// Tipo di dato di un campo dello schema.
public enum DataType {
    /**
     * tpNone is declared first, so its ordinal is 0.
     */
    tpNone, tpString, tpNormString, tpInt, tpBool, tpDate, tpNMToken, tpFloat, tpDouble, tpDecimal, tpGYear, tpCurrency
}
