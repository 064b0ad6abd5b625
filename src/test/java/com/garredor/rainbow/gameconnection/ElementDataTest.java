package com.garredor.rainbow.gameconnection;

import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_ScheduleListElement;
import com.garredor.rainbow.gameconnection.model.RB_DataFactory;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataOccurence;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.gameconnection.model.retriever.APIManager;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the module screens rest on, applied to element data as the back office sends it. */
public class ElementDataTest extends AppHarness {

    private static RB_Data parse(RB_DataType type, String json) {
        // Single quotes become double quotes so the JSON can be written without escapes. A value
        // that needs an apostrophe therefore cannot be written this way.
        return RB_DataFactory.DataForType(type, json.replace('\'', '"'));
    }

    @Test
    public void repliesAndFieldsAreReadAsTheBackOfficeSendsThem() {
        // A KO status marks the reply as an error, with error_msg as its message.
        RB_Data refused = parse(RB_DataType.RB_DataTypeListElement, "{'status':'KO','error_msg':'Élément inconnu'}");
        assertTrue(refused.isError());
        assertEquals("Élément inconnu", refused.getErrorMessage());

        RB_Element element = (RB_Element) parse(RB_DataType.RB_DataTypeElement, "{'status':'OK','value':{'title':'A',"
                + "'supportsVoiceReader':1,'supportComments':'1','image':'./a.png','location':[{'latitude':45,'longitude':'5.5'}]}}");
        assertFalse(element.isError());
        assertEquals("A", element.getTitle());
        // Flags and coordinates are accepted as numbers or strings, as in supportsVoiceReader 1
        // and longitude '5.5'.
        assertTrue(element.hasVoiceReaderOption());
        assertFalse(element.hasCommentOption());
        // A relative image path is resolved against the back office root data URL: './a.png'
        // becomes root + "/a.png".
        assertEquals(APIManager.getInstance().getBackOfficeRootDataUrl() + "/a.png", element.getImageURL());
        assertEquals(45.0, element.getLocationAtIndex(0).getLatitude(), 0);
        assertTrue(element.hasGPSLocation());
        assertEquals("http://h.example/b.png", ((RB_Element) parse(RB_DataType.RB_DataTypeElement, "{'image':'h.example/b.png'}")).getImageURL());
    }

    @Test
    public void errorRepliesKeepTheirMessageAndHoldNoComments() {
        // An "error" field alone also marks an error and gives the message.
        assertEquals("Élément supprimé", parse(RB_DataType.RB_DataTypeElement, "{'error':'Élément supprimé'}").getErrorMessage());
        // A reply that is not JSON gets a fixed message.
        assertEquals("Format de données incorrect", parse(RB_DataType.RB_DataTypeElement, "Erreur interne").getErrorMessage());
        RB_DataCommentList refused = (RB_DataCommentList) parse(RB_DataType.RB_DataTypeElementCommentList, "{'status':'KO','error_msg':'Élément inconnu'}");
        assertTrue(refused.isError());
        // A refused comment list counts zero rather than failing.
        assertEquals(0, refused.getCount());
    }

    /** A screen receives a copy of the element, as Android passes it between screens. */
    @Test
    public void aCopyOfAnElementWithLoadedCommentsLoadsThemAgain() throws Exception {
        // The element names the URL its comments come from, which here is the test back office.
        RB_Element element = (RB_Element) parse(RB_DataType.RB_DataTypeElement,
                "{'id':41,'Comment.Retrieval.URL':'" + backOffice.baseUrl() + "/comments?elemID=41'}");
        final RB_Data[] comments = new RB_Data[1];
        // Either callback fills the slot: the copy's comments may be reported from the network or
        // from local data.
        RB_ExtraDataDownloadProtocol screen = new RB_ExtraDataDownloadProtocol() {
            public void dataObjectHasDownloadedData(RB_Data object, String key, RB_Data data) {
                comments[0] = data;
            }
            public void dataObjectHasFailedDownloadingData(RB_Data object, String key, String message) {
            }
            public void dataObjectHasFoundLocalData(RB_Data object, String key, RB_Data data) {
                comments[0] = data;
            }
        };
        assertFalse(element.hasComments());
        element.downloadCommentList(screen);
        waitFor(() -> comments[0] != null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialized and read back the way screens receive it; the copy must still load its
        // comments.
        new ObjectOutputStream(bytes).writeObject(element);
        RB_Element copy = (RB_Element) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Cleared so the second wait ends only on the copy's own report.
        comments[0] = null;
        copy.downloadCommentList(screen);
        waitFor(() -> comments[0] != null);
        // The copy sees the two comments the back office serves for element 41.
        assertEquals(2, copy.getCommentList().getCount());
    }

    @Test
    public void listsChooseTheirCellStyleFilterAndCountLocatedChildren() {
        RB_ListElement list = (RB_ListElement) parse(RB_DataType.RB_DataTypeListElement, "{'parameters':[{'key':'CellStyle','value':'Fancy'}],"
                + "'children':[{'title':'Atelier Bois','description':'Jouets','location':[{'latitude':45.1,'longitude':5.7}]},"
                + "{'title':'Librairie','description':'Livres et JOUETS anciens'},{'title':'Café','location':[{'latitude':0,'longitude':0}]}]}");
        // The unknown style "Fancy" falls back to standardcell_0.
        assertEquals("standardcell_0", list.getCellStyleName());
        // Two children carry a location, one of them at 0,0, yet the list reports no multiple
        // located children.
        assertFalse(list.hasMultipleGeolocalizableElements());
        // Filtering ignores case and also searches descriptions, so "jouets" keeps Atelier Bois
        // and Librairie.
        list.filterChildrenListWithText("jouets");
        assertEquals(2, list.getCount());
        assertEquals("Librairie", ((RB_Element) list.getAtIndex(1)).getTitle());
        // An empty filter brings back all three children.
        list.filterChildrenListWithText("");
        assertEquals(3, list.getCount());

        RB_ListElement schedule = (RB_ListElement) parse(RB_DataType.RB_DataTypeScheduleElement,
                "{'parameters':[{'key':'CellStyle','value':'StandardCell_1'}],'children':[]}");
        // A schedule list uses schedulecell_0 even when a standard cell style is named.
        assertEquals("schedulecell_0", schedule.getCellStyleName());
    }

    @Test
    public void scheduleSortsOccurrencesIntoSectionsAndTellsTimeLeft() {
        // Times are Unix seconds. Occurrences lie two hours before and after now, and one starts
        // at today's midnight with a duration of 1440, which is read as a whole day.
        long now = System.currentTimeMillis() / 1000;
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis() / 1000;
        RB_ScheduleListElement schedule = (RB_ScheduleListElement) parse(RB_DataType.RB_DataTypeScheduleElement, "{'children':["
                + "{'title':'Clôture','occurenceList':[{'startDateUnix':" + (now - 7200) + ",'duration':60}]},"
                + "{'title':'Conférence','occurenceList':[{'startDateUnix':" + (now - 7200) + ",'duration':60},"
                + "{'startDateUnix':" + (now + 7200) + ",'duration':60}]},"
                + "{'title':'Marché','occurenceList':[{'startDateUnix':" + today + ",'duration':1440}]}]}");
        // Four occurrences in all, since Conférence has two.
        assertEquals(4, schedule.getOccurenceCount());
        // Occurrences in progress come first. Index 2 opens the ended section, and index 3 opens
        // no section, so it has no separator name.
        assertEquals("En cours", schedule.getSeparatorName(0));
        RB_DataOccurence market = schedule.getOccurenceAtIndex(0);
        assertTrue(market.isWholeDay() && market.isInProgress());
        assertEquals("aujourd'hui", market.getTimeLeftDescription());
        assertEquals("Se termine", market.getTitleForTimeLeft());
        assertEquals("Conférence", schedule.getOccurenceAtIndex(1).getTitle());
        assertEquals("Terminés", schedule.getSeparatorName(2));
        assertNull(schedule.getSeparatorName(3));
        // Conférence's element is not over while one of its occurrences is still to come. The two
        // ended occurrences may sort in either order, hence the either-or check.
        assertFalse(schedule.getOccurenceAtIndex(1).getLinkedElement().isOver());
        assertTrue(schedule.getOccurenceAtIndex(2).getLinkedElement().isOver() || schedule.getOccurenceAtIndex(3).getLinkedElement().isOver());
    }
}
