/*
 * Stand-in for the warehouse web service that the app calls through module.getSoap, which can't
 * be had here. An HTTP server on 127.0.0.1 that reads each SOAP 1.1 request (the method element
 * and its parameters) and answers every call of shared/service-contract.md from its own state,
 * which starts from seed.txt beside it and changes as the calls say.
 */
package warehouse_service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WarehouseService {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

    private WarehouseService(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 at the port, or at a free one for 0. */
    public static WarehouseService start(int port) throws IOException {
        return new WarehouseService(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wsdl/warehouse_tracker_wsdl.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() throws IOException {
        tables.clear();
        Map<String, String[]> fields = new HashMap<>();
        try (InputStream in = WarehouseService.class.getResourceAsStream("/seed.txt");
             BufferedReader seed = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = seed.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] part = line.split("\\|", -1);
                if (part[0].equals("fields")) {
                    fields.put(part[1], part);
                    continue;
                }
                String[] names = fields.get(part[0]);
                Map<String, String> record = new LinkedHashMap<>();
                for (int i = 1; i < part.length; i++) {
                    record.put(names[i + 1], part[i]);
                }
                table(part[0]).add(record);
            }
        }
    }

    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element soapBody = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = element(soapBody.getFirstChild());
            Map<String, String> params = new HashMap<>();
            for (Element p = element(call.getFirstChild()); p != null; p = element(p.getNextSibling())) {
                params.put(p.getLocalName(), p.getTextContent());
            }
            String method = call.getLocalName();
            body = "<ns1:" + method + "Response xmlns:ns1=\"urn:warehouse_tracker_wsdl\"><return xsi:type=\"xsd:string\">"
                    + escape(answer(method, params)) + "</return></ns1:" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The reply text of one call, as the app parses it. */
    synchronized String answer(String method, Map<String, String> p) {
        switch (method) {
            case "get_master_warehouse":
                return reply("DATA", table("warehouse"), "whs_id", "warehouse_name");
            case "master_irregulary":
                return reply("DATA", table("irregularity"), "irregularity_id", "irregularity_desc");
            case "master_damage":
                return reply("DATA", table("damage"), "damage_id", "damage_desc");
            case "get_master_userlogin": {
                String whs = whsId(p.get("spin_whsid"));
                Map<String, String> user = first(table("user"), "user", p.get("txt_user"));
                boolean match = user != null && user.get("pass").equals(p.get("txt_pass")) && user.get("whs_id").equals(whs);
                return one("WHSID", match ? whs : "");
            }
            case "signup_userlogin": {
                String whs = whsId(p.get("spin_whsid"));
                if (whs.isEmpty() || first(table("user"), "user", p.get("txt_user")) != null) {
                    return one("WHSID", whs, "CODE", "1");
                }
                table("user").add(record("user", p.get("txt_user"), "pass", p.get("txt_pass"), "whs_id", whs));
                return one("WHSID", whs, "CODE", "0");
            }
            case "get_response": {
                String awb = p.get("what");
                Map<String, String> s = first(table("shipment"), "awb", awb);
                List<Map<String, String>> racks = racks(awb);
                return "<RESULT><DATA><RPX>" + field("status", s == null ? "NOT FOUND" : s.get("status"))
                        + field("clr_type", s == null ? "" : s.get("clr_type")) + field("awb_mps", awb)
                        + field("loc_name", racks.isEmpty() ? "" : racks.get(racks.size() - 1).get("location"))
                        + "</RPX></DATA></RESULT>";
            }
            case "update_rack": {
                String scanned = p.get("awb_mps");
                Map<String, String> piece = first(table("rack"), "mps", scanned);
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                table("rack").add(record("awb", piece == null ? scanned : piece.get("awb"), "mps", scanned,
                        "location", p.get("rack"), "datetime_scan", time));
                return one("MESSAGE", "Rack updated");
            }
            case "find_location":
                return reply("DATA", racks(p.get("tracking_number")), "awb", "mps", "location", "datetime_scan");
            case "get_company": {
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> c : table("company")) {
                    if (c.get("COMPANY").toUpperCase().contains(p.get("company").toUpperCase())) {
                        found.add(c);
                    }
                }
                return reply("DATA", found, "COMPANY", "ADDRESS");
            }
            case "get_manifest": {
                List<Map<String, String>> flights = shipments(p.get("awb"));
                if (flights.isEmpty()) {
                    return one("CODE", "1");
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> s : flights) {
                    Map<String, String> row = new HashMap<>(s);
                    row.put("code", "0");
                    rows.add(row);
                }
                return reply("DATA", rows, "CODE:code", "AWB:awb", "MAWB:mawb", "FLIGHT_DATE:flight_date",
                        "FLIGHT_NO:flight_no", "LOADED_ULD:loaded_uld", "TOT_ACT_PACKAGE:actual_package",
                        "TOT_ACT_WEIGHT:actual_weight", "TOT_PACKAGE:tot_package", "TOT_WEIGHT:tot_weight",
                        "DESCRIPTION:description", "CONSIGNEE_COMPANY:consignee", "SPPB_NO:sppb_no", "SPPB_DATE:sppb_date");
            }
            case "upt_manifest": {
                Map<String, String> s = null;
                for (Map<String, String> f : shipments(p.get("awb"))) {
                    if (f.get("flight_date").equals(p.get("flight_date")) && f.get("flight_no").equals(p.get("flight_no"))) {
                        s = f;
                    }
                }
                if (s == null) {
                    return one("MESSAGECODE", "1");
                }
                int counted = number(s.get("actual_package"));
                if (counted >= number(s.get("tot_package"))) {
                    return one("MESSAGECODE", "2");
                }
                if (p.get("actuld").equals(s.get("act_uld"))) {
                    return one("MESSAGECODE", "3");
                }
                int pcs = number(p.get("pcs"));
                addPieces(s.get("awb"), "STAGING", pcs - counted);
                s.put("actual_package", String.valueOf(pcs));
                s.put("actual_weight", p.get("act_weight"));
                s.put("act_uld", p.get("actuld"));
                s.put("description", p.get("desc"));
                s.put("consignee", p.get("consigneecompany"));
                s.put("irregularity", p.get("ireggulary"));
                return one("MESSAGECODE", "0");
            }
            case "get_moving_location": {
                String awb = p.get("awb");
                Map<String, String> s = awb.isEmpty() ? first(table("shipment"), "mawb", p.get("mawb"))
                        : first(table("shipment"), "awb", awb);
                if (s == null) {
                    return one("tot_record", "0", "msgbox", "AWB not found");
                }
                List<Map<String, String>> flights = shipments(s.get("awb"));
                List<Map<String, String>> at = locations(s.get("awb"));
                return one("tot_record", String.valueOf(flights.size()), "awb", s.get("awb"), "mawb", s.get("mawb"),
                        "flight_date", s.get("flight_date"), "flight_no", s.get("flight_no"),
                        "tot_pcs", sum(flights, "tot_package"), "tot_weight", sum(flights, "tot_weight"),
                        "loc_from", at.isEmpty() ? "STAGING" : at.get(0).get("location"), "loc_to", "");
            }
            case "update_moving_location": {
                String awb = p.get("awb");
                if (shipments(awb).isEmpty()) {
                    return one("MESSAGECODE", "AWB " + awb + " not found");
                }
                int pcs = pieces(awb, p.get("loc_from"));
                if (pcs == 0) {
                    return one("MESSAGECODE", "No pieces of " + awb + " at " + p.get("loc_from"));
                }
                return one("MESSAGECODE", move(awb, pcs, p.get("loc_from"), p.get("loc_to")));
            }
            case "get_moving_location_out": {
                List<Map<String, String>> flights = shipments(p.get("awb"));
                if (flights.isEmpty()) {
                    return one("tot_record", "0", "MESSAGECODE", "1");
                }
                String total = sum(flights, "tot_package");
                String stock = sum(locations(p.get("awb")), "qty");
                Map<String, String> s = flights.get(0);
                return one("tot_record", String.valueOf(flights.size()),
                        "MESSAGECODE", number(stock) > number(total) ? "2" : "0", "awb", s.get("awb"), "mawb", s.get("mawb"),
                        "flight_date", s.get("flight_date"), "flight_no", s.get("flight_no"),
                        "tot_package", total, "weight", sum(flights, "tot_weight"));
            }
            case "get_location":
            case "get_location_release":
                return reply("DATA", locations(p.get("awb")), "location", "qty_pcs:qty");
            case "update_moving_location_out": {
                String awb = p.get("hawb");
                int qty = number(p.get("v_qty_move"));
                int there = pieces(awb, p.get("v_loc_from"));
                if (qty <= 0 || there < qty) {
                    return one("MESSAGE", "Only " + there + " pcs of " + awb + " at " + p.get("v_loc_from"));
                }
                return one("MESSAGE", move(awb, qty, p.get("v_loc_from"), p.get("v_loc_to")));
            }
            case "get_cdono": {
                String by = p.get("awb");
                Map<String, String> cdo = by.equals("102") ? first(table("cdo"), "awb", p.get("cdo_no"))
                        : first(table("cdo"), "cdo_no", p.get("cdo_no"));
                if (cdo == null || !(by.equals("101") || by.equals("102") || by.isEmpty() || by.equals(cdo.get("awb")))) {
                    return one("MESSAGECODE", "1");
                }
                int left = number(cdo.get("pcs")) - number(cdo.get("released"));
                if (left <= 0) {
                    return one("MESSAGECODE", "3");
                }
                Map<String, String> s = first(table("shipment"), "awb", cdo.get("awb"));
                return one("MESSAGECODE", "0", "CDO_NO", cdo.get("cdo_no"), "MAWB", s.get("mawb"), "AWB", s.get("awb"),
                        "DAMAGE_ID", value(s, "damage_id"), "DAMAGE", value(s, "damage"), "PCS", String.valueOf(left),
                        "ACTUAL_PCS", cdo.get("pcs"), "QTY", cdo.get("released"));
            }
            case "release_cdono": {
                Map<String, String> cdo = first(table("cdo"), "cdo_no", p.get("cdo_no"));
                if (cdo == null || !cdo.get("awb").equals(p.get("awb"))) {
                    return one("MESSAGE", "CDO " + p.get("cdo_no") + " not found for AWB " + p.get("awb"));
                }
                int qty = number(p.get("qty_move"));
                int left = number(cdo.get("pcs")) - number(cdo.get("released"));
                int there = pieces(p.get("awb"), p.get("loc_from"));
                if (qty <= 0 || qty > left) {
                    return one("MESSAGE", "CDO " + cdo.get("cdo_no") + " releases " + left + " more pcs");
                }
                if (there < qty) {
                    return one("MESSAGE", "Only " + there + " pcs at " + p.get("loc_from"));
                }
                addPieces(p.get("awb"), p.get("loc_from"), -qty);
                cdo.put("released", String.valueOf(number(cdo.get("released")) + qty));
                return one("MESSAGE", qty + " pcs released on CDO " + cdo.get("cdo_no"));
            }
            case "find_hawb": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> s : shipments(p.get("awb"))) {
                    Map<String, String> row = new HashMap<>(s);
                    long days = ChronoUnit.DAYS.between(LocalDate.parse(s.get("flight_date")), LocalDate.now());
                    row.put("days", String.valueOf(Math.max(0, days)));
                    rows.add(row);
                }
                return reply("DATA", rows, "mawb", "awb", "flight_date", "flight_no", "bc11", "tot_weight",
                        "uld_number:loaded_uld", "days", "consignee_name:consignee", "description");
            }
            case "save_stock_opname":
                table("stock").add(record("awb", p.get("awb"), "mawb", p.get("mawb"), "location", p.get("location"),
                        "qty", p.get("qty"), "tracking_date", p.get("tracking_date"), "days", p.get("days"),
                        "user_updated", p.get("user_updated")));
                return one("MESSAGE", "Saved");
            case "tracking_status": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> s : shipments(p.get("awb"))) {
                    if (matches(s, p, "mawb") && matches(s, p, "flight_date") && matches(s, p, "flight_no")) {
                        Map<String, String> row = new HashMap<>(s);
                        row.put("code", "0");
                        row.put("rls_psc", released(s.get("awb")));
                        rows.add(row);
                    }
                }
                if (rows.isEmpty()) {
                    return one("MESSAGECODE", "1");
                }
                return reply("DATA", rows, "MESSAGECODE:code", "awb", "mawb", "flight_no", "flight_date", "rls_psc");
            }
            case "tracking_status_location": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> at : locations(p.get("awb"))) {
                    for (Map<String, String> s : shipments(p.get("awb"))) {
                        rows.add(record("location", at.get("location"), "pcs", at.get("qty"),
                                "flight_no", s.get("flight_no"), "flight_date", s.get("flight_date")));
                    }
                }
                return reply("LOC", rows, "location", "pcs", "flight_no", "flight_date");
            }
            case "update_damage": {
                List<Map<String, String>> flights = shipments(p.get("awb"));
                Map<String, String> kind = first(table("damage"), "damage_id", p.get("damage_id"));
                if (flights.isEmpty()) {
                    return one("MESSAGE", "AWB " + p.get("awb") + " not found");
                }
                if (kind == null) {
                    return one("MESSAGE", "Unknown kind of damage");
                }
                String remarks = p.get("remarks");
                for (Map<String, String> s : flights) {
                    s.put("damage_id", kind.get("damage_id"));
                    s.put("damage", kind.get("damage_desc") + (remarks.isEmpty() ? "" : ": " + remarks));
                }
                return one("MESSAGE", "Damage recorded for AWB " + p.get("awb"));
            }
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private String whsId(String name) {
        Map<String, String> whs = first(table("warehouse"), "warehouse_name", name);
        return whs == null ? "" : whs.get("whs_id");
    }

    private List<Map<String, String>> shipments(String awb) {
        return all(table("shipment"), "awb", awb);
    }

    /** Rack records of an AWB, or of one piece of it. */
    private List<Map<String, String>> racks(String scanned) {
        List<Map<String, String>> found = all(table("rack"), "awb", scanned);
        for (Map<String, String> r : table("rack")) {
            if (r.get("mps").equals(scanned) && !r.get("awb").equals(scanned)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The locations that hold pieces of the AWB. */
    private List<Map<String, String>> locations(String awb) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> at : all(table("pieces"), "awb", awb)) {
            if (number(at.get("qty")) > 0) {
                found.add(at);
            }
        }
        return found;
    }

    private int pieces(String awb, String location) {
        for (Map<String, String> at : all(table("pieces"), "awb", awb)) {
            if (at.get("location").equals(location)) {
                return number(at.get("qty"));
            }
        }
        return 0;
    }

    private void addPieces(String awb, String location, int count) {
        for (Map<String, String> at : all(table("pieces"), "awb", awb)) {
            if (at.get("location").equals(location)) {
                at.put("qty", String.valueOf(number(at.get("qty")) + count));
                return;
            }
        }
        table("pieces").add(record("awb", awb, "location", location, "qty", String.valueOf(count)));
    }

    private String move(String awb, int count, String from, String to) {
        addPieces(awb, from, -count);
        addPieces(awb, to, count);
        return count + " pcs of " + awb + " moved from " + from + " to " + to;
    }

    private String released(String awb) {
        return sum(all(table("cdo"), "awb", awb), "released");
    }

    private static boolean matches(Map<String, String> row, Map<String, String> p, String key) {
        String wanted = p.get(key);
        return wanted == null || wanted.isEmpty() || wanted.equals(row.get(key));
    }

    private static List<Map<String, String>> all(List<Map<String, String>> table, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table) {
            if (row.get(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    private static Map<String, String> first(List<Map<String, String>> table, String key, String value) {
        List<Map<String, String>> found = all(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<String, String> record(String... keyValues) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put(keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    private static String value(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v;
    }

    private static int number(String text) {
        return text == null || text.isEmpty() ? 0 : Integer.parseInt(text.trim());
    }

    private static String sum(List<Map<String, String>> rows, String key) {
        int total = 0;
        for (Map<String, String> row : rows) {
            total += number(row.get(key));
        }
        return String.valueOf(total);
    }

    /** One element a row; each spec is a field name, or TAG:field where the two differ. */
    private static String reply(String element, List<Map<String, String>> rows, String... spec) {
        StringBuilder xml = new StringBuilder("<RESULT>");
        for (Map<String, String> row : rows) {
            xml.append("<").append(element).append(">");
            for (String s : spec) {
                String[] tagField = s.split(":");
                xml.append(field(tagField[0], value(row, tagField[tagField.length - 1])));
            }
            xml.append("</").append(element).append(">");
        }
        return xml.append("</RESULT>").toString();
    }

    private static String one(String... keyValues) {
        Map<String, String> row = record(keyValues);
        return reply("DATA", List.of(row), row.keySet().toArray(new String[0]));
    }

    private static String field(String tag, String text) {
        return "<" + tag + ">" + escape(text) + "</" + tag + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The node itself or the first element among its next siblings, or null. */
    private static Element element(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
