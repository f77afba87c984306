/*
 * Parses CSV text with Apache Commons CSV, choosing a predefined CSVFormat by name from the
 * characters that follow quotes, and copies each record into a String array. parse returns this,
 * so rows are read through getRecords afterward; before parse runs, getRecords returns null.
 */
package com.zoho.waf.core.parser.csv;

import com.zoho.waf.core.parser.CsvParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ApacheCommonsCSVParser extends CsvParser {

    private static final String LF = "\"\n";
    private static final String CRLF = "\"\r\n";
    private static final String COMMA = "\",";
    private static final String TAB = "\t";
    private static final String PIPE = "\"|";

    /**
     * Created on first parse and never cleared, so each further parse call appends its rows to
     * those already held.
     */
    private List<String[]> records = null;

    public ApacheCommonsCSVParser(String input) {
        super(input);

    }

    @Override
    public Object parse() throws Exception {
        String format = detectFormat(input);
        CSVFormat parsingFormat = CSVFormat.valueOf(format);
        CSVParser parser = CSVParser.parse(input, parsingFormat);
        List<CSVRecord> recordsList = parser.getRecords();
        if (records == null) {
            records = new ArrayList<>();
        }
        for (CSVRecord record : recordsList) {
            String[] values = new String[record.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = record.get(i);
            }
            records.add(values);
        }
        return this;
    }

    /**
     * Checks for a quote followed by a line break, then for a quote followed by a comma, a bare
     * tab, or a quote followed by a pipe. For example, "\"a\",\"b\"\r\n" has quote-CRLF and
     * quote-comma and gives Excel. A CRLF with neither comma nor tab, or no quote before any line
     * break, falls back to Default.
     */
    private String detectFormat(String input) {
        if (input.contains(CRLF)) {
            if (input.contains(COMMA)) {
                return "Excel";
            } else if (input.contains(TAB)) {
                return "TDF";
            }
        } else if (input.contains(LF)) {
            if (input.contains(COMMA)) {
                return "InformixUnloadCsv";
            } else if (input.contains(TAB)) {
                // A tab with quotes on both sides picks TDF; any other tab input picks MySQL.
                if (input.contains("\"\t") && input.contains("\t\"")) {
                    return "TDF";
                }
                return "MySQL";
            } else if (input.contains(PIPE)) {
                return "InformixUnload";
            }
        }
        return "Default";
    }

    @Override
    public List<String[]> getRecords() {
        return records;
    }
}
