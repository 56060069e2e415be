package org.dranovex.bpmn.engine.utils;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Node;

/**
 * Engine utilities: SQL scripts and SOAP responses.
 */
public class Utils {

    /**
     * Runs a SQL script on the connection. Statements are separated by ";" at the end of a line;
     * lines starting with "--" are comments. A null script (missing resource) does nothing. The
     * stream is closed afterwards.
     *
     * @param conn   the connection
     * @param script the script, read as UTF-8
     * @throws SQLException when a statement fails or the script cannot be read
     */
    public static void executeSQL(Connection conn, InputStream script) throws SQLException {
        // The method returns without closing anything, since there is no stream to close.
        if (script == null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(script, StandardCharsets.UTF_8));
                Statement st = conn.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Only a line whose trimmed text begins with "--" is skipped. A "--" after code on
                // the same line stays in the statement.
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // A ";" ends a statement only at the end of a line, so "A; B" on one line is sent
                // as a single statement. Example: "CREATE TABLE T (" followed by "ID INT);" runs
                // "CREATE TABLE T (\nID INT".
                if (trimmed.endsWith(";")) {
                    sql.append(trimmed, 0, trimmed.length() - 1);
                    execute(st, sql.toString());
                    sql.setLength(0);
                } else {
                    sql.append(trimmed).append('\n');
                }
            }
            // A last statement without a closing ";" still runs.
            execute(st, sql.toString());
        } catch (IOException e) {
            throw new SQLException("Failed to read SQL script", e);
        }
    }

    private static void execute(Statement st, String sql) throws SQLException {
        // Whitespace-only buffers are skipped, such as the empty one left after a script whose
        // last line ends with ";".
        if (!sql.trim().isEmpty()) {
            st.execute(sql);
        }
    }

    /**
     * Gets the body of a SOAP message.
     *
     * @param soapMessage the SOAP message
     * @return the body, or null when SAAJ cannot give it
     */
    public static SOAPBody getSOAPBody(SOAPMessage soapMessage) {
        try {
            return soapMessage.getSOAPBody();
        } catch (SOAPException e) {
            // The SOAPException is printed and turned into null, so callers must check for null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gets the node that describes a SOAP fault: the first element of the fault detail; without a
     * detail, the "faultstring" element (SOAP 1.1) or, failing that, the fault itself.
     *
     * @param soapFault the SOAP fault
     * @return the detail node, never null
     */
    public static Node getSOAPFaultDetail(SOAPFault soapFault) {
        Detail detail = soapFault.getDetail();
        if (detail != null) {
            // Text and whitespace nodes inside the detail are skipped, and only the first element
            // is returned.
            for (Node child = detail.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    return child;
                }
            }
        }
        for (Node child = soapFault.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Matched by local name, so the namespace prefix does not matter. A fault without a
            // "faultstring" child falls through to the fault itself.
            if (child.getNodeType() == Node.ELEMENT_NODE && "faultstring".equals(child.getLocalName())) {
                return child;
            }
        }
        return soapFault;
    }
}
