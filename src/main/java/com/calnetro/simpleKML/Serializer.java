/*
 * Reads and writes a Kml object tree as XML through a Simple XML Persister. The Persister is built
 * with a matcher that turns Coordinate and Coordinates values into their text form and back. The
 * read overloads each parse a Kml root from a file, node, stream, reader or string in non-strict
 * mode. The write overloads serialize into the given target and return that same target so the
 * call can be chained.
 */
package com.calnetro.simpleKML;

import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Coordinates;
import com.calnetro.simpleKML.model.Kml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class Serializer {

    /**
     * The one Persister all read and write calls share, so each call uses the same coordinate
     * transforms.
     */
    org.simpleframework.xml.Serializer serializer;

    public Serializer() {
        // Passing the matcher here makes the Persister use the custom transforms instead of
        // mapping Coordinate and Coordinates field by field.
        this.serializer = new Persister(new KMLMatcher());
    }

    private class KMLMatcher implements Matcher {

        /**
         * Only exact class equality matches, so a subclass of Coordinate or Coordinates gets no
         * transform. Returning null leaves every other type to the library's own handling.
         */
        public Transform<?> match(Class type) throws Exception {
            if (type.equals(Coordinate.class)) {
                return new CoordinateTransformer();
            } else if(type.equals(Coordinates.class)) {
                return new CoordinatesTransformer();
            }
            return null;
        }

        public class CoordinateTransformer implements Transform<Coordinate> {

            @Override
            public Coordinate read(String coordinate) throws Exception {
                // The whole text value is handed to the Coordinate string constructor, which does
                // the parsing.
                return new Coordinate(coordinate);
            }

            @Override
            public String write(Coordinate coordinate) throws Exception {
                return coordinate.toString();
            }
        }

        public class CoordinatesTransformer implements Transform<Coordinates> {

            @Override
            public Coordinates read(String coordinate) throws Exception {
                // Parsing of the space-separated tuple list happens in the Coordinates string
                // constructor.
                return new Coordinates(coordinate);
            }

            @Override
            public String write(Coordinates coordinates) throws Exception {
                return coordinates.toString();
            }
        }
    }

    public Kml read(File source) throws Exception {
        // The false argument turns off strict mode, so XML elements and attributes that the Kml
        // model does not map are skipped instead of failing the read.
        return serializer.read(Kml.class, source, false);
    }

    public Kml read(InputNode source) throws Exception {
        return serializer.read(Kml.class, source, false);
    }

    public Kml read(InputStream source) throws Exception {
        return serializer.read(Kml.class, source, false);
    }

    public Kml read(Reader source) throws Exception {
        return serializer.read(Kml.class, source, false);
    }

    public Kml read(String source) throws Exception {
        return serializer.read(Kml.class, source, false);
    }

    /**
     * Returns the same File it was given, so the caller can pass it straight on.
     */
    public File write(Kml source, File out) throws Exception {
        serializer.write(source, out);
        return out;
    }

    public OutputNode write(Kml source, OutputNode out) throws Exception {
        serializer.write(source, out);
        return out;
    }

    public OutputStream write(Kml source, OutputStream out) throws Exception {
        serializer.write(source, out);
        return out;
    }

    public Writer write(Kml source, Writer out) throws Exception {
        serializer.write(source, out);
        return out;
    }

}
