/*
 * A base Activity of helpers for warehouse screens. It calls a SOAP web service and returns the
 * response text, parses XML strings into DOM documents, and reads a named field's text from one
 * record of a node list. It also opens a local SQLite database, creating missing tables and
 * columns, and builds spinner adapters from query results. The database handle is static and
 * shared, and is set only by openorcreatedatabaseandtable, so that method must run before
 * get_dataadapter, which reads from it.
 */
package com.qualavel.warehouse_tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class module extends Activity {

    /**
     * The endpoint is read once, when the class loads: the system property url_xml if set,
     * otherwise the built-in address.
     */
    static final String url_xml = System.getProperty("url_xml", "http://api.warehouse-service.example/wsdl/warehouse_tracker_wsdl_rcb3_demo.php");
    static String mdl_user, mdl_pass, mdl_whsid;
    public static String whsid;
    /**
     * Static, so every instance and subclass shares one connection; it stays null until
     * openorcreatedatabaseandtable assigns it.
     */
    public static SQLiteDatabase db;
    ProgressDialog bar_module;
    List<String> spinner_wh_value = new ArrayList<>();

    /**
     * An index past the end of the list makes item() return null, and the following getValue call
     * then throws a NullPointerException. The result is trimmed, so " 12 " comes back as "12".
     */
    public static String ambil_isi_field_xml(NodeList DATA, String nama_field, Integer index_record) {
        Element e = (Element) DATA.item(index_record);
        return getValue(e, nama_field).trim();
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, and only the first
     * match is used; if no element has that tag, item(0) is null and the result is "".
     */
    public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return getElementValue(n.item(0));
    }

    /**
     * Returns only the first text or CDATA child, not the joined text: for <a>x<b/>y</a> the
     * result is "x". A null node, or one with no text child, gives "".
     */
    public static final String getElementValue(Node elem) {
        Node kid;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                    if (kid.getNodeType() == Node.TEXT_NODE || kid.getNodeType() == Node.CDATA_SECTION_NODE) {
                        return kid.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    public boolean is_NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts as available only when an active network exists and reports itself
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Each nama_field[i] is sent with isi_value[i], so isi_value must be at least as long as
     * nama_field or the loop throws. The request uses SOAP 1.1 with a 15000 ms timeout.
     */
    public String getSoap(String METHOD_NAME, String[] nama_field, String[] isi_value) {
        String SOAP_ACTION = "urn:warehouse_tracker_wsdl#" + METHOD_NAME;
        SoapObject Request = new SoapObject("urn:warehouse_tracker_wsdl", METHOD_NAME); //nama function yg dipanggil, pada web service
        int size = nama_field.length;
        for (int i = 0; i < size; i = i + 1) {
            Request.addProperty(nama_field[i], isi_value[i]);
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
        envelope.dotNet = false;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url_xml, 15000);
        // Any failure, including a network error or a null response whose toString() throws, is
        // caught and leaves this value, so callers receive the literal string "Error".
        String hasil = "Error";
        try {
            androidHttpTransport.debug = false;
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Object response = envelope.getResponse();
            hasil = response.toString();
        } catch (Exception e) {
        }
        return hasil;
    }

    /**
     * Returns null on any parse or configuration failure, so callers must check before use. The
     * factory keeps its defaults, so it is not namespace-aware.
     */
    public static Document XMLfromString(String xml) {

        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }

        return doc;
    }

    /**
     * Reads column_name from each row of the query on the shared database, in cursor order. With
     * zero rows the adapter uses default_if_empty itself, not a copy. A column missing from the
     * result makes getColumnIndex return -1, and getString then throws.
     */
    public ArrayAdapter<String> get_dataadapter(String query, String column_name, List<String> default_if_empty, String tipe_object) {
        Integer x = 0;
        List<String> list1 = new ArrayList<String>();
        Cursor c = db.rawQuery(query, null);
        if (c.getCount() == 0) {
            list1 = default_if_empty;
        } else {
            c.moveToFirst();
            // Counts from 1 to getCount(), so each row is read exactly once; for 3 rows the cursor
            // sits on rows 0, 1 and 2 in turn.
            for (x = 1; x <= c.getCount(); x++) {
                list1.add(c.getString(c.getColumnIndex(column_name)));
                c.moveToNext();
            }
        }
        c.close();

        tipe_object = tipe_object.toLowerCase();
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list1);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return dataAdapter1;
    }

    /**
     * Safe to run on every start: tables are created only if absent, and each check adds a column
     * only when the table lacks it, so older databases gain the newer columns. Each table must be
     * created before its field_exists check, because that check queries the table.
     */
    public void openorcreatedatabaseandtable() {
        db = openOrCreateDatabase("rpx_db", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS m_warehouse(whs_id VARCHAR);");
        if (field_exists(db, "m_warehouse", "whs_name") == false)
            db.execSQL("ALTER TABLE m_warehouse ADD COLUMN whs_name VARCHAR;");

        db.execSQL("CREATE TABLE IF NOT EXISTS location_inv(location VARCHAR);");
        if (field_exists(db, "location_inv", "qty") == false)
            db.execSQL("ALTER TABLE location_inv ADD COLUMN qty VARCHAR;");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_cdo_detail(cdo_no VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS location_damage(damage_id VARCHAR,damage_desc VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS location_tracking(location VARCHAR,qty VARCHAR);");

        if (field_exists(db, "location_tracking", "flight_no") == false)
            db.execSQL("ALTER TABLE location_tracking ADD COLUMN flight_no VARCHAR;");
        if (field_exists(db, "location_tracking", "flight_date") == false)
            db.execSQL("ALTER TABLE location_tracking ADD COLUMN flight_date VARCHAR;");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_tracking(awb VARCHAR,mawb VARCHAR,flight_no VARCHAR,flight_date VARCHAR,rls_psc VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_stock_opname(awb VARCHAR,mawb VARCHAR,location VARCHAR,qty INTEGER, datetime_updated VARCHAR);");
        if (field_exists(db, "t_stock_opname", "days") == false)
            db.execSQL("ALTER TABLE t_stock_opname ADD COLUMN days VARCHAR;");
        if (field_exists(db, "t_stock_opname", "date") == false)
            db.execSQL("ALTER TABLE t_stock_opname ADD COLUMN date VARCHAR;");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_android_awb_setting(penanda_kode_depan VARCHAR,penanda_kode_belakang VARCHAR,penanda_total_karakter VARCHAR," +
                "baca_posisi_awal VARCHAR,baca_panjang_karakter VARCHAR,description VARCHAR,check_urut VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_irregularity_status(irregularity_id VARCHAR,irregularity_desc VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_shipment_hawb(mawb VARCHAR,awb VARCHAR,flight_date VARCHAR,flight_no VARCHAR,loaded_uld VARCHAR," +
                "actual_package VARCHAR,actual_weight VARCHAR,tot_package VARCHAR,tot_weight VARCHAR,description VARCHAR,consignee_company VARCHAR);");
        if (field_exists(db, "t_shipment_hawb", "sppb_no") == false)
            db.execSQL("ALTER TABLE t_shipment_hawb ADD COLUMN sppb_no VARCHAR;");
        if (field_exists(db, "t_shipment_hawb", "sppb_date") == false)
            db.execSQL("ALTER TABLE t_shipment_hawb ADD COLUMN sppb_date VARCHAR;");
    }

    /**
     * The table name is joined into the SQL text, so it must name an existing table; a missing
     * table makes rawQuery throw. LIMIT 0 reads the column layout without fetching rows.
     */
    private boolean field_exists(SQLiteDatabase db, String inTable, String columnToCheck) {
        // Query no rows, only the column layout of the table
        Cursor mCursor = db.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

        try {
            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;
        } finally {
            // The finally block closes the cursor on both return paths.
            mCursor.close();
        }
    }

    /**
     * Builds a new list of two fixed warehouse IDs on each call, so a caller may change its copy
     * without affecting later calls.
     */
    public List<String> default_whs() {
        List<String> default_value = new ArrayList<String>();
        default_value.clear();
        default_value.add("WHS001");
        default_value.add("WHS002");
        return default_value;
    }


}
