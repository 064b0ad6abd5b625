/*
 * Turns JSON text or an already parsed root object into the matching RB_Data subclass, and can
 * serialize a root object back to JSON. Parsing first tries a top-level array of maps and falls
 * back to a single map. The data type picks a class, either given or guessed from the root's
 * "type" field. The class is then instantiated reflectively through its Object constructor and
 * finished with specificInit. One lazily created Jackson ObjectMapper is shared by parsing and
 * serialization. Failures are printed and surface as null results, not exceptions.
 */
package com.garredor.rainbow.gameconnection.model;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_BasicElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_InfoElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_MapElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_MultiListElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_PhotoAlbumListElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ScheduleListElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataUploadResult;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataUploadResultIdCreated;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class RB_DataFactory {


    /**
     * If parsing fails, the root object is null and is still handed to the constructor of the
     * chosen class.
     */
    public static RB_Data DataForType(RB_DataType dataType, String jsonString) {
        Object rootObject = RootObjectFromJson(jsonString);
        return DataForType(dataType, rootObject);
    }

    public static RB_Data DataForType(RB_DataType dataType, Object rootObject) {

        // Only an explicit Unknown triggers guessing; any other given type is trusted even if the
        // JSON's "type" says otherwise.
        if(dataType== RB_DataType.RB_DataTypeUnknown)
            dataType= GuessedDataTypeFromRootObject(rootObject);

        Class specificClass = SpecificClassForDataType(dataType);
        RB_Data object = null;
        try {
            // Every class the switch can return must declare a public constructor taking Object,
            // or getConstructor throws and the result is null.
            Constructor<?> ctor = specificClass.getConstructor(Object.class);
            object = (RB_Data) ctor.newInstance(rootObject);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // specificInit runs only after successful construction, so a failed reflection call
        // returns null without initialization.
        if(object != null) {
            object.specificInit();
        }

        return object;
    }

    /**
     * Several data types share one class, such as list, text, RSS and news all mapping to
     * RB_ListElement; anything unmapped falls to the generic RB_Data.
     */
    private static Class SpecificClassForDataType(RB_DataType dataType) {
        Class specificClass;
        switch (dataType) {
            case RB_DataTypeElement:
                specificClass = RB_BasicElement.class;
                break;
            case RB_DataTypeMapElement:
                specificClass = RB_MapElement.class;
                break;
            case RB_DataTypeInfoElement:
                specificClass = RB_InfoElement.class;
                break;
            case RB_DataTypeMultiListElement:
                specificClass = RB_MultiListElement.class;
                break;
            case RB_DataTypeScheduleElement:
                specificClass = RB_ScheduleListElement.class;
                break;
            case RB_DataTypePhotoAlbumListElement:
                specificClass = RB_PhotoAlbumListElement.class;
                break;
            case RB_DataTypePhotoAlbumElement:
                specificClass = RB_PhotoAlbumElement.class;
                break;
            case RB_DataTypeListElement:
            case RB_DataTypeTextElement:
            case RB_DataTypeRssListElement:
            case RB_DataTypeNewsListElement:
                specificClass = RB_ListElement.class;
                break;
            case RB_DataTypeWebElement:
            case RB_DataTypeMapKmlElement:
                specificClass = RB_WebElement.class;
                break;
            case RB_DataTypeElementCommentList:
                specificClass = RB_DataCommentList.class;
                break;
            case RB_DataUploadResultIdCreated:
                specificClass = RB_DataUploadResultIdCreated.class;
                break;
            case RB_DataUploadResult:
                specificClass = RB_DataUploadResult.class;
                break;

            default:
                specificClass = RB_Data.class;
                break;
        }
        return specificClass;
    }

    /**
     * Defaults to a basic element when the root is a list, null, or a map without a "type" key.
     */
    private static RB_DataType GuessedDataTypeFromRootObject(Object rootObject) {
        RB_DataType guessedType = RB_DataType.RB_DataTypeElement;

        if (rootObject instanceof Map) {
            Map<String, Object> rootMapObject = (Map<String, Object>) rootObject;

            if(rootMapObject.containsKey("type"))
            {
                // Expects "type" to be a JSON string holding digits, since the value is cast to
                // String and then parsed.
                Integer typeInt = Integer.parseInt((String)rootMapObject.get("type"));
                guessedType = RB_DataType.GetElementDataTypeFromNumber(typeInt);
            }
        }
        return guessedType;
    }

    /**
     * Created on first use by RootObjectFromJson or JsonFromRootObject and reused afterwards.
     */
    private static ObjectMapper s_JacksonObjectMapper;

    private static Object RootObjectFromJson(String jsonData) {
        if (s_JacksonObjectMapper == null) {
            s_JacksonObjectMapper = new ObjectMapper();
        }

        boolean shouldTryDictionnaryMapping = false;
        Object o = null;
        try {
            // A top-level JSON array becomes a List of Maps; a top-level object fails mapping here
            // and is retried below as a Map.
            o = s_JacksonObjectMapper.readValue(jsonData, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (JsonParseException e) {
            shouldTryDictionnaryMapping = true;
            System.out.println("ERREUR Parsing JSON " + jsonData);
            e.printStackTrace();
        } catch (JsonMappingException e) {
            shouldTryDictionnaryMapping = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The retry also runs after a parse error; a plain IOException skips it, leaving the
        // result null.
        if (shouldTryDictionnaryMapping) {
            try {
                o = s_JacksonObjectMapper.readValue(jsonData, new TypeReference<Map<String, Object>>() {
                });
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return o;
    }

    /**
     * Returns null when Jackson fails to write the object.
     */
    public static String JsonFromRootObject(Object rootObject) {
        String json = null;
        if (s_JacksonObjectMapper == null) {
            s_JacksonObjectMapper = new ObjectMapper();
        }

        try {
            json = s_JacksonObjectMapper.writeValueAsString(rootObject);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;


    }
}
