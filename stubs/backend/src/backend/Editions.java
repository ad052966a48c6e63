// Part of the backend stand-in: builds the digital paper's settings_last.js from the editions in the
// data folder (editions.example/<edition>/<date>/jpg/<zoom>/<page>.jpg): one line per edition naming
// its latest date and that date's page count.
package backend;

import java.io.File;

final class Editions {

    private Editions() {
    }

    static String settings(File editionsDir) {
        StringBuilder js = new StringBuilder("// Latest edition of each paper: [code, pages, date]\n");
        for (File edition : Backend.list(editionsDir)) {
            File[] dates = Backend.list(edition);
            if (dates.length == 0) continue;
            File latest = dates[dates.length - 1];
            String[] pages = new File(latest, "jpg/04").list();
            js.append("var edicion_").append(edition.getName()).append(" = ['").append(edition.getName()).append("', ")
                    .append(pages == null ? 0 : pages.length).append(", '").append(latest.getName()).append("'];\n");
        }
        return js.toString();
    }
}
