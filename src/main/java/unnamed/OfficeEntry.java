package unnamed;

/*
 * Ufficio giudiziario dell'elenco uffici (CourtFilingUtils.officeList): codice e nome.
 */
public class OfficeEntry {

    /**
     * Both fields are final and set only in the constructor. The values come straight from the
     * CODICE and DESCRIZIONE columns of the office table.
     */
    private final String code;
    private final String name;

    public OfficeEntry(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
