/*
 * Reads and writes XML property lists held as a HashMap of String keys to values. parse finds the
 * first dict element and builds nested HashMaps, ArrayLists, Dates, Integers and Strings through
 * the recursive parseEventType, while writeDataToFile does the reverse for String, Date, Integer
 * and ArrayList values. Both directions share one date formatter built by makeDateFormatter. The
 * getConfiguration methods then read values from the built map, with dotted names walking nested
 * dictionaries.
 */
package com.garredor.rainbow.gameconnection.model.retriever;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistManager {

    /**
     * The map that parse replaces and that writeDataToFile and every getter read; the second
     * constructor keeps a reference to the caller's map.
     */
    protected HashMap<String, Object> mPlistHashMap;

    SimpleDateFormat m_dateFormatter;

    public PlistManager() {
        super();
        this.mPlistHashMap = new HashMap<String, Object>();
        this.m_dateFormatter = this.makeDateFormatter();
    }

    public PlistManager(HashMap<String, Object> aMap){
        this.mPlistHashMap = aMap;
        this.m_dateFormatter = this.makeDateFormatter();
    }

    /**
     * Values are serialised by runtime type; null and any type not listed, such as HashMap, Long
     * or Boolean, give an empty string. Array items recurse, so nested lists are written too.
     */
    private String getPlistStringForObject(Object anObject){
        String result = null;

        if(anObject == null) {
            result = "";
        } else if(anObject instanceof String) {
            // Strings and keys are written XML-escaped, so "<" or "&" read back as written.
            result = "<string>" + StringEscapeUtils.escapeXml10((String) anObject) + "</string>";
        } else if(anObject instanceof Date) {
            Date d = (Date) anObject;
            result = "<date>" + this.m_dateFormatter.format(d) + "</date>";
        } else if(anObject instanceof Integer) {
            result = "<integer>" + anObject + "</integer>";
        } else if(anObject instanceof ArrayList) {
            ArrayList<Object> arr = (ArrayList)anObject;
            StringBuilder arrayStrBuilder = new StringBuilder(1000);
            arrayStrBuilder.append("<array>\n");
            for (Object object : arr){
                arrayStrBuilder.append(getPlistStringForObject(object));
            }
            arrayStrBuilder.append("</array>\n");
            result = arrayStrBuilder.toString();
        } else {
            result = "";
        }

        return result;
    }

    public void writeDataToFile(OutputStream outputStream){
        // A null map writes nothing and leaves the stream open.
        if(this.mPlistHashMap != null) {
            // The stream is closed in the finally block whether or not writing succeeds, so the
            // caller must not use it afterwards; IO errors are printed, not thrown. Keys come out
            // in HashMap iteration order, not insertion order.
            try {
                outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
                outputStream.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n".getBytes("UTF-8"));
                outputStream.write("<plist version=\"1.0\">\n".getBytes("UTF-8"));

                outputStream.write("<dict>\n".getBytes("UTF-8"));

                for (final String key : this.mPlistHashMap.keySet()) {
                    outputStream.write(("<key>" + StringEscapeUtils.escapeXml10(key) + "</key>\n").getBytes("UTF-8"));
                    outputStream.write(getPlistStringForObject(this.mPlistHashMap.get(key)).getBytes("UTF-8"));
                }

                outputStream.write("</dict>\n".getBytes("UTF-8"));

                outputStream.write("</plist>\n".getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    public HashMap<String, Object> getBuiltHashMap()
    {
        return this.mPlistHashMap;
    }

    public String getConfiguration(String keyName)
    {
        // A value under the key that is not a String, such as an Integer, makes this cast throw
        // ClassCastException.
        return (String)this.getConfigurationObject(keyName);
    }

    public String getConfigurationWithDefault(String keyName, String defaultValue)
    {
        final String value = this.getConfiguration(keyName);
        // Only a null lookup result falls back to the default.
        return (value != null ? value : defaultValue);
    }

    public Integer getConfigurationInteger(String keyName)
    {
        return (Integer)this.getConfigurationObject(keyName);
    }

    public Integer getConfigurationIntegerWithDefault(String keyName, Integer defaultValue)
    {
        final Integer value = this.getConfigurationInteger(keyName);
        return (value != null ? value : defaultValue);
    }

    SimpleDateFormat makeDateFormatter() {
        return new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public HashMap<String, Object> parse(InputStream inputStream)
    {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();

            // Skips events until the first start tag named dict, so the plist and DOCTYPE wrappers
            // are passed over.
            while(eventType != XmlPullParser.START_TAG || (parser.getName() != null &&  !parser.getName().equalsIgnoreCase("dict"))) {
                eventType = parser.next();
            }

            if(eventType == XmlPullParser.START_TAG)
            {
                this.mPlistHashMap = (HashMap<String, Object>)this.parseEventType(parser, eventType);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // On success the map was replaced above; if parsing throws, the exception is printed and
        // the earlier map, empty after the first constructor, is returned.
        return this.mPlistHashMap;
    }

    /**
     * Reads one element starting at or after the given event and returns its value: a dict as
     * HashMap, an array as ArrayList, a date as Date, an integer as Integer, and any other tag's
     * text as String. A document that ends before any start tag gives null.
     */
    private Object parseEventType(XmlPullParser parser, int aType)
            throws XmlPullParserException, IOException
    {
        Object result = null;

        // Positionner le parser au debut d'un element
        while(aType != XmlPullParser.START_TAG &&
                aType != XmlPullParser.END_DOCUMENT) {
            aType = parser.next();

        }

        if(aType == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            // Si c'est un dictionnaire
            if (name.equalsIgnoreCase("dict")) {
                // Inside a dict each start tag is read as a key, then the next element as its
                // value; pairs whose key or value is null are dropped, e.g. a date that fails to
                // parse.
                HashMap<String, Object> tmpResult = new HashMap<String, Object>();
                int nextType;
                while (true) {
                    nextType = parser.next();
                    // Si on arrive sur un element
                    if(nextType == XmlPullParser.START_TAG ||
                            nextType == XmlPullParser.END_TAG) {
                        // Si on arrive sur une cle, on lit la cle
                        // puis la valeur qui la suit
                        if(nextType == XmlPullParser.START_TAG) {
                            final String key = (String)parseEventType(parser, nextType);

                            // Moves off the key's end tag so the value read starts after it;
                            // parseEventType then skips any text between the two tags.
                            nextType = parser.next();

                            final Object subObject = parseEventType(parser, nextType);
                            if((key != null)
                                    && (subObject != null)) {
                                tmpResult.put(key, subObject);
                            }
                        }

                        // On traite la balise en fonction
                        // de son type
                        if(nextType == XmlPullParser.END_TAG ||
                                parser.getName().equalsIgnoreCase("dict")) {
                            result = tmpResult;
                            return result;
                        }
                    }
                }
            } else if(name.equalsIgnoreCase("array")) {
                ArrayList<Object> tmpResult = new ArrayList<Object>();
                int nextType;
                while (true) {
                    nextType = parser.next();

                    if(nextType == XmlPullParser.START_TAG ||
                            nextType == XmlPullParser.END_TAG) {
                        // Si on arrive sur une nouvelle balise
                        // on lit l'element
                        if(nextType == XmlPullParser.START_TAG) {
                            // Null items, such as unparsable dates, are left out, so the list may
                            // be shorter than its element count.
                            final Object subObject = parseEventType(parser, nextType);

                            // Ajout de l'element s'il n'est pas NULL
                            if(subObject != null) {
                                tmpResult.add(subObject);
                            }
                        }

                        // On traite la nouvelle balise
                        // en fonction de son type
                        if(nextType == XmlPullParser.END_TAG ||
                                parser.getName().equalsIgnoreCase("array")) {
                            result = tmpResult;
                            return result;
                        }
                    }
                }
            } else if(name.equalsIgnoreCase("date")) {
                try {
                    // A date in another format is printed as an error and yields null, which the
                    // enclosing dict or array then drops.
                    result = this.m_dateFormatter.parse(parser.nextText());
                } catch (ParseException e) {
                    System.err.println("Plist: Date non formattee correctement");
                }
            } else if(name.equalsIgnoreCase("integer")) {
                // Non-numeric text makes the Integer constructor throw NumberFormatException,
                // which ends the whole parse through its catch.
                result = new Integer(parser.nextText());
            } else {
                // Tags other than dict, array, date and integer, such as key, string or real, are
                // all returned as plain text.
                result = parser.nextText();
            }
            // The parser is left on the end tag that nextText stops at; the caller's loop steps
            // past it, so the next key or value start tag is not skipped.
        }
        return result;
    }


    /**
     * Dotted names walk nested dicts: "a.b.c" looks up a, then b in that map, then c, returning
     * the first value that is not a map, even before the last token. A missing token returns null
     * at once, so the flat key "a.b.c" is tried only when every token resolves to a map or the
     * name has no dot.
     */
    private Object getConfigurationObject(String keyName)
    {
        Object value = null;

        // Extracting the key name tokens
        String[] tokens = keyName.split("\\.");

        if((tokens.length > 1)) {
            HashMap<String, Object> dict = this.mPlistHashMap;
            for(int i=0; i < tokens.length; i++) {

                value = dict.get(tokens[i]);
                if(!(value instanceof HashMap<?,?>)) {
                    return value;
                }
                dict = (HashMap<String, Object>)value;
            }

        }

        // Lookup with the full key name
        value = this.mPlistHashMap.get(keyName);

        return value;
    }
}
