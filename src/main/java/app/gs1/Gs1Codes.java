package app.gs1;

import gs1.Gs1Definition;

import java.util.ArrayList;

/** The GS1 application identifiers that scanned codes are parsed against, with their data blocks. */
public final class Gs1Codes {

    private static final String[][] CODES = {
            {"00", "SSCC", "N18"},
            {"01", "GTIN", "N14"},
            {"02", "CONTENT", "N14"},
            {"10", "BATCH/LOT", "X...20"},
            {"11", "PROD DATE", "N6"},
            {"12", "DUE DATE", "N6"},
            {"13", "PACK DATE", "N6"},
            {"15", "BEST BEFORE", "N6"},
            {"16", "SELL BY", "N6"},
            {"17", "USE BY", "N6"},
            {"20", "VARIANT", "N2"},
            {"21", "SERIAL", "X...20"},
            {"22", "CPV", "X...20"},
            {"235", "TPX", "X...28"},
            {"240", "ADDITIONAL ID", "X...30"},
            {"241", "CUST. PART No.", "X...30"},
            {"250", "SECONDARY SERIAL", "X...30"},
            {"30", "VAR. COUNT", "N...8"},
            {"37", "COUNT", "N...8"},
            {"400", "ORDER NUMBER", "X...30"},
            {"710", "NHRN PZN", "X...20"},
            {"711", "NHRN CIP", "X...20"},
            {"712", "NHRN CN", "X...20"},
            {"713", "NHRN DRN", "X...20"},
            {"714", "NHRN AIM", "X...20"},
            {"7003", "EXPIRY TIME", "N10"},
            {"8004", "GIAI", "X...30"},
            {"90", "INTERNAL", "X...30"},
            {"91", "INTERNAL", "X...90"},
            {"92", "INTERNAL", "X...90"},
            {"93", "INTERNAL", "X...90"},
            {"94", "INTERNAL", "X...90"},
            {"95", "INTERNAL", "X...90"},
            {"96", "INTERNAL", "X...90"},
            {"97", "INTERNAL", "X...90"},
            {"98", "INTERNAL", "X...90"},
            {"99", "INTERNAL", "X...90"},
    };

    public static ArrayList<Gs1Definition> getDefinitions() {
        ArrayList<Gs1Definition> definitions = new ArrayList<>(CODES.length);
        for (String[] code : CODES) {
            definitions.add(new Gs1Definition(code[0], code[1], code[2], ""));
        }
        return definitions;
    }
}
